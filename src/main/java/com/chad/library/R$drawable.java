/*
 * Holds a fixed integer identifier for each named drawable, one public constant per name; all
 * values share the 0x7f07 high bits.
 */
package com.chad.library;

public final class R$drawable {
  /**
   * As static final ints set from literals, these values are copied into any class that reads them
   * when it compiles, so a changed value reaches only recompiled callers.
   */
  public static final int brvah_sample_footer_loading = 0x7f070074;

  public static final int brvah_sample_footer_loading_progress = 0x7f070075;

  /**
   * The notification entries run without gaps from 0x7f0700db to 0x7f0700e6 in name order.
   */
  public static final int notification_action_background = 0x7f0700db;

  public static final int notification_bg = 0x7f0700dc;

  public static final int notification_bg_low = 0x7f0700dd;

  public static final int notification_bg_low_normal = 0x7f0700de;

  public static final int notification_bg_low_pressed = 0x7f0700df;

  public static final int notification_bg_normal = 0x7f0700e0;

  public static final int notification_bg_normal_pressed = 0x7f0700e1;

  public static final int notification_icon_background = 0x7f0700e2;

  public static final int notification_template_icon_bg = 0x7f0700e3;

  public static final int notification_template_icon_low_bg = 0x7f0700e4;

  public static final int notification_tile_bg = 0x7f0700e5;

  public static final int notify_panel_notification_icon_bg = 0x7f0700e6;
}
