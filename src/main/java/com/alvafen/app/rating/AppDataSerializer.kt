/*
 * Converts AppData to and from JSON with Gson, limited to @Expose fields, and builds a new Gson on
 * each call. A null input deserializes to a default AppData rather than failing.
 */
package com.alvafen.app.rating

import com.alvafen.persistence.Serializer
import com.google.gson.Gson
import com.google.gson.GsonBuilder

import org.androidannotations.annotations.EBean

@EBean(scope = EBean.Scope.Singleton)
open class AppDataSerializer : Serializer<AppData> {

    override fun serialize(appData: AppData): String {
        val builder = GsonBuilder()
        builder.excludeFieldsWithoutExposeAnnotation()
        return builder.create().toJson(appData)
    }

    override fun deserialize(data: String?): AppData {
        val builder = GsonBuilder()
        builder.excludeFieldsWithoutExposeAnnotation()
        val gson = builder.create()
        return if (data != null) gson.fromJson(data, AppData::class.java) else AppData()
    }
}
