/*
 * Carries the hotkey currently set and the callback that receives a new one.
 * RulesController.onEditRule shows a HotkeyTextField preset with oldValue and calls onSetHotkey
 * with the captured hotkey once a non-modifier key is released.
 */
package de.brataLio.settings.rules;

import de.brataLio.jfxExtensions.Hotkey;

/**
 * Super class to notify the {@link RulesController} about a new hotkey.
 *
 */
public class HotkeyEditRequest extends EditRequest {

	protected Hotkey oldValue;
	protected HotkeyEditRequestListener hotkeyEditRequestListener;

	public Hotkey getOldValue() {
		return oldValue;
	}

	public void setOldValue(Hotkey oldValue) {
		this.oldValue = oldValue;
	}

	public HotkeyEditRequestListener getHotkeyEditRequestListener() {
		return hotkeyEditRequestListener;
	}

	public void setHotkeyEditRequestListener(HotkeyEditRequestListener hotkeyEditRequestListener) {
		this.hotkeyEditRequestListener = hotkeyEditRequestListener;
	}

	public interface HotkeyEditRequestListener {
		void onSetHotkey(Hotkey hotkey);
	}
}
