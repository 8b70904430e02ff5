package com.mivorio.dev603083.app597129;

// ordinal lookup table for switches over AudioStatus
final class AudioService$9 {
    /**
     * Maps each AudioStatus ordinal to a switch case number, 1 to 3; other statuses stay 0.
     */
    static final int[] $SwitchMap$com$mivorio$dev603083$app597129$AudioStatus = new int[AudioStatus.values().length];

    static {
        // Each entry is guarded separately so a removed enum constant leaves only its own slot
        // unset.
        try {
            $SwitchMap$com$mivorio$dev603083$app597129$AudioStatus[AudioStatus.ERROR_SAVING.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$mivorio$dev603083$app597129$AudioStatus[AudioStatus.ERROR_LOADING.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$mivorio$dev603083$app597129$AudioStatus[AudioStatus.ERROR_EXPANDING.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
    }
}
