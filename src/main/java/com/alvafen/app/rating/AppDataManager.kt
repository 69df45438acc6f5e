/*
 * Loads and stores AppData through Manager, logging rather than throwing on failure. Each read of
 * appData reloads from storage and keeps the last held value when loading fails. update first
 * writes fresh defaults, then writes the given data.
 */
package com.alvafen.app.rating

import com.alvafen.app.logger.AviOnLogger
import com.alvafen.persistence.Manager

import org.androidannotations.annotations.EBean

@EBean
open class AppDataManager : Manager<AppData>(AppData::class.java) {

    var appData: AppData = AppData()
        get() {
            try {
                field = load() as AppData
            } catch (e: Exception) {
                AviOnLogger.i(TAG, "Error getting AppData")
            }
            return field
        }

    fun reset() {
        appData = AppData()
        save(appData)
    }

    override fun save(appData: AppData) {
        try {
            super.save(appData)
        } catch (e: Exception) {
            AviOnLogger.i(TAG, "Error saving AppData")
            e.printStackTrace()
        }
    }

    fun update(appData: AppData) {
        reset()
        save(appData)
    }

    companion object {
        private val TAG = "AppDataManager"
    }
}
