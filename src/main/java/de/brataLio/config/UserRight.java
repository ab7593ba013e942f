/*
 * Enumerates named rights, one constant per window action, window type, border type, rotation step
 * and settings section. The declaration order fixes each constant's ordinal.
 */
package de.brataLio.config;

public enum UserRight {
	newWindow,
	destroyWindow,
	closeWindow,
	openSettings,
	reset,
	settingsGeneral,
	settingsWindowGeneral,
	alwaysOnTop,
	windowTypeFullscreen,
	windowTypeAppBarTop,
	windowTypeAppBarRight,
	windowTypeAppBarBottom,
	windowTypeAppBarLeft,
	borderTypeNormal,
	borderTypeSmall,
	borderTypeNone,
	rotateWindow90,
	rotateWindow180,
	rotateWindow270,
	settingsWindowContent,
	settingsWindowColors,
	settingsWindowParent,
	settingsWindowPosition,
	settingsWindowSize,
	settingsWindowScaling,
	settingsRules,
	settingsProvisioning
}
