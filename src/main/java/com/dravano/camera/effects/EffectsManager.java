/*
 * Keeps one shared, ordered list of camera effects that the user steps through, and maps the raw
 * entries to display names. initEffects builds the base list of voice name, text name and "none"
 * once, starting at index 2. If setAvailableEffects has passed a non-empty list and markReady has
 * been called, initEffects also adds "mono" when the configuration allows it and the camera lists
 * it. Because setAvailableEffects runs initEffects, calling markReady first lets that call include
 * "mono".
 */
package com.dravano.camera.effects;

import android.content.res.Resources;
import android.text.TextUtils;

import com.dravano.application.GlobalContext;
import com.dravano.config.ConfigurationManager;
import com.priberio.mirage.R;

import java.util.ArrayList;
import java.util.List;

public class EffectsManager {
    private static List<String> artisticEffects;
    private static EffectsManager instance;
    private List<String> availableEffects;
    /**
     * Index 2 is "none" in the list initEffects builds.
     */
    private int currentIndex = 2;
    private List<String> effectList;
    private boolean hasAvailable;
    private boolean initialized;
    private List<String> extraEffects;
    private boolean monoEnabled;
    private int effectCount;
    private boolean ready;
    private String textEffectName;
    private String originalName;
    private String voiceName;
    private String monoName;

    private EffectsManager() {
        artisticEffects = new ArrayList<>();
        artisticEffects.add("whiteboard");
        artisticEffects.add("blackboard");
        artisticEffects.add("emboss");
        artisticEffects.add("sketch");
        Resources res = GlobalContext.getInstance().getResources();
        this.textEffectName = res.getString(R.string.camera_effects_text);
        this.monoName = res.getString(R.string.camera_effects_mono);
        this.originalName = res.getString(R.string.camera_effects_original);
        this.voiceName = res.getString(R.string.camera_effects_voice);
    }

    public static EffectsManager getInstance() {
        synchronized (EffectsManager.class) {
            if (instance == null) {
                instance = new EffectsManager();
            }
        }
        return instance;
    }

    public final void initEffects() {
        // The base list is built only once; later calls only re-check the "mono" effect.
        if (this.effectList == null) {
            this.effectList = new ArrayList<>();
            this.effectList.add(0, this.voiceName);
            this.effectList.add(1, this.textEffectName);
            this.effectList.add(2, "none");
            this.effectCount = this.effectList.size();
            this.initialized = true;
        }
        if (this.hasAvailable && this.ready) {
            this.monoEnabled = ConfigurationManager.getInstance().getBoolean("UI.IsMonoEffectEnabled", true);
            if (this.monoEnabled) {
                this.extraEffects = new ArrayList<>();
                this.extraEffects.add("mono");
                mergeExtraEffects();
            }
        }
    }

    public final void markReady() {
        this.ready = true;
    }

    public final String cycleEffect(boolean isHighlighted) {
        if (!this.initialized) {
            // Null until initEffects has built the list.
            return null;
        }
        int index;
        if (isHighlighted) {
            // Steps forward or back with wrap-around. With 3 entries, forward from 2 gives 0 and
            // back from 0 gives 2. The raw entry is returned, and localizeEffect gives its display
            // name.
            index = this.currentIndex < this.effectCount + -1 ? this.currentIndex + 1 : 0;
        } else {
            index = this.currentIndex > 0 ? this.currentIndex - 1 : this.effectCount - 1;
        }
        String effect = this.effectList.get(index);
        this.currentIndex = index;
        return effect;
    }

    private void mergeExtraEffects() {
        if (this.extraEffects != null) {
            for (String eff : this.extraEffects) {
                // Only effects the camera reports that are not already listed are appended, so
                // repeated calls add no duplicates.
                if (this.availableEffects.contains(eff) && !this.effectList.contains(eff)) {
                    this.effectList.add(eff);
                }
            }
        }
        this.effectCount = this.effectList.size();
    }

    public final boolean isSelectable(String effectValue) {
        boolean contains = this.effectList.contains(effectValue);
        // Voice, text and "no_effect" entries are never selectable, even when listed.
        boolean z = (TextUtils.equals(effectValue, "no_effect") || TextUtils.equals(effectValue, this.textEffectName) || TextUtils.equals(effectValue, this.voiceName)) ? false : true;
        return contains && z;
    }

    public final void setAvailableEffects(List<String> originEffects) {
        this.availableEffects = originEffects;
        boolean z = originEffects != null && originEffects.size() > 0;
        this.hasAvailable = z;
        initEffects();
    }

    public final boolean isVoiceEffect(String localizedName) {
        return TextUtils.equals(this.voiceName, localizedName);
    }

    public final boolean isTextEffect(String localizedName) {
        return TextUtils.equals(this.textEffectName, localizedName);
    }

    public final String localizeEffect(String originalEffect) {
        if (isVoiceEffect(originalEffect) || isTextEffect(originalEffect)) {
            // Voice and text entries already hold resource strings, so they pass through. Only
            // "none" and "mono" are translated, and anything else gives null.
            return originalEffect;
        }
        if (TextUtils.equals(originalEffect, "none")) {
            return this.originalName;
        }
        if (TextUtils.equals(originalEffect, "mono")) {
            return this.monoName;
        }
        return null;
    }

    public final int getCurrentIndex() {
        return currentIndex;
    }

    public final String getCurrentEffectName() {
        String effect = null;
        // An index past the list end returns null, and an entry that localizeEffect cannot map
        // returns "no_effect".
        if (this.effectList.size() > this.currentIndex) {
            effect = localizeEffect(this.effectList.get(this.currentIndex));
            if (effect == null) {
                return "no_effect";
            }
        }
        return effect;
    }
}
