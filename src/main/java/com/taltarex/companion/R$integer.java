/*
 * Holds six int constants, 2131296256 through 2131296261, assigned in the names' character-code
 * order. As compile-time constants, they are copied into every class that uses them.
 */
package com.taltarex.companion;

public final class R$integer {
    public static final int abc_config_activityDefaultDur = 2131296256;
    public static final int abc_config_activityShortDur = 2131296257;
    public static final int cancel_button_image_alpha = 2131296258;
    public static final int config_tooltipAnimTime = 2131296259;
    public static final int google_play_services_version = 2131296260;
    public static final int status_bar_notification_info_maxnum = 2131296261;
}
