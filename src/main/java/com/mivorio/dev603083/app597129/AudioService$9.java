package com.mivorio.dev603083.app597129;

// ordinal lookup table for switches over PlaylistStatus
final class AudioService$9 {
    /**
     * Maps each PlaylistStatus ordinal to a switch case number, 1 to 3; other statuses stay 0.
     */
    static final int[] $SwitchMap$com$mivorio$dev603083$app597129$PlaylistStatus = new int[PlaylistStatus.values().length];

    static {
        // Each entry is guarded separately so a removed enum constant leaves only its own slot
        // unset.
        try {
            $SwitchMap$com$mivorio$dev603083$app597129$PlaylistStatus[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$mivorio$dev603083$app597129$PlaylistStatus[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$mivorio$dev603083$app597129$PlaylistStatus[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
    }
}
