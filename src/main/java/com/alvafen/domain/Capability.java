/*
 * Lists the permission flags that can appear in a session's capability set, which
 * Credentials.hasCapability checks for membership. Most feature flags come in pairs: a plain
 * constant and a twin ending in Remote. They are grouped by device, group, scene, controller and
 * schedule, and the limit flags carry 10 or 20 in their names.
 */
package com.alvafen.domain;

public enum Capability {

	DeviceCreate, DeviceCreateRemote, 
	DeviceEditing, DeviceEditingRemote,
	DeviceScheduling, DeviceSchedulingRemote,
	DeviceCountdown, DeviceCountdownRemote,
	DeviceUpgrading, DeviceUpgradingRemote,
	DeviceControl, DeviceControlRemote,
	
	GroupCreate, GroupCreateRemote,
	GroupEditing, GroupEditingRemote,
	GroupScheduling,GroupSchedulingRemote,
	GroupCountdown, GroupCountdownRemote,
	GroupControl, GroupControlRemote,
	
	SceneCreate, SceneCreateRemote,
	SceneEditing, SceneEditingRemote,
	SceneScheduling,SceneSchedulingRemote,
	SceneCountdown, SceneCountdownRemote,
	SceneControl, SceneControlRemote,
	SceneTransition, SceneTransitionRemote,
	
	ControllerCreate, ControllerCreateRemote,
	ControllerEditing, ControllerEditingRemote,
	ControllerUpgrading, ControllerUpgradingRemote,
	
	ScheduleRepair, ScheduleRepairRemote,
	
	Favorites, Logging, Diagnose,
	//Limits capabilities
	GroupLimit10, GroupLimit20,
	SceneLimit10, SceneLimit20,
	ScheduleLimit10, ScheduleLimit20,
	
	BridgeSettings, Installer, LocationStatusAutoread, LocationStatusRead, LocationSchedulesAutomigration, RateApp
	
}
