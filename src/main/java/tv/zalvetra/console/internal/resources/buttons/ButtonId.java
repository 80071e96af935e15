/*
 * Lists the controller buttons, d-pad directions and sticks that the library gives art and names
 * for; each constant's name() returns it exactly as written, buttons_ prefix included.
 */
package tv.zalvetra.console.internal.resources.buttons;

/**
 * The buttons that the controller art and names are given for.
 */
public enum ButtonId {
    buttons_a,
    buttons_b,
    buttons_back,
    buttons_dpad,
    buttons_dpad_down,
    buttons_dpad_left,
    buttons_dpad_right,
    buttons_dpad_up,
    buttons_home,
    buttons_l1,
    buttons_l2,
    buttons_l3,
    buttons_next,
    buttons_o,
    buttons_ouya_home,
    buttons_ouya_menu,
    buttons_power,
    buttons_previous,
    buttons_r1,
    buttons_r2,
    buttons_r3,
    buttons_select,
    buttons_start,
    buttons_stick_l,
    buttons_stick_r,
    buttons_u,
    buttons_x,
    buttons_y
}
