package app.welcometv.player.kiosk

enum class PlayerMode(val wireValue: String) {
    /** No persisted device classification. */
    UNSET("unset"),

    /** Phone, tablet, television, or other ordinary Smart Android device. Never auto-kiosk. */
    SMART_TV("smart_tv"),

    /** Dedicated WTV.box. */
    WTV_BOX("wtv_box");

    companion object {
        /**
         * Null, unknown or stale stored values map to UNSET, so they never enable box behaviour.
         */
        fun fromWire(value: String?): PlayerMode =
            entries.firstOrNull { it.wireValue == value } ?: UNSET
    }
}
