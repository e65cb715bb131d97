// Stand-in for the scale's communication library (the maker's; not rebuilt here).
package co.priveza.communications.protocol.ver20;

/**
 * Command and setting ids, sent as ordinals. The order is this stand-in's own; only it reads them.
 */
public class ScaleProtocol {

    public enum ECMD {new_cmd_sync_brewguide_s}

    /**
     * Setting items of scales before 2022.
     */
    public enum ESETTING_ITEM {
        e_setting_unit,
        e_setting_weighingmode,
        e_setting_dual_displaymode,
        e_setting_pourover_autostart_mode,
        e_setting_protafilter_mode,
        e_setting_espresso_mode,
        e_setting_flowrate_mode,
        e_setting_flowrate_practice_mode,
        e_setting_sleep,
        e_setting_sound
    }

    /**
     * Setting items of 2022 scales.
     */
    public enum ESETTING_ITEM_PEARLS_2022 {
        e_setting_unit_2022,
        e_setting_weighingmode_2022,
        e_setting_dual_displaymode_2022,
        e_setting_brewguide_mode_2022,
        e_setting_pourover_mode_2022,
        e_setting_protafilter_mode_2022,
        e_setting_espresso_mode_2022,
        e_setting_flowrate_mode_2022,
        e_setting_countdown_mode_2022,
        e_setting_sleep_2022,
        e_setting_assistant_mode_timer_pearls_2022,
        e_setting_assistant_mode_voice_pearls_2022,
        e_setting_volume_2022
    }
}
