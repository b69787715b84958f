package com.bralezo.pushlib;

public final class R {

  public static final class attr {
    public static final int circleCrop = 0x7f030054;
    public static final int imageAspectRatio = 0x7f0300c2;
    public static final int imageAspectRatioAdjust = 0x7f0300c3;
  }

  public static final class id {
    public static final int adjust_height = 0x7f08002a;
    public static final int adjust_width = 0x7f08002b;
    public static final int none = 0x7f0800c9;
  }

  public static final class integer {
    public static final int google_play_services_version = 0x7f090007;
  }

  public static final class string {
    public static final int app_name = 0x7f0d0021;
    public static final int common_google_play_services_unknown_issue = 0x7f0d004b;
  }

  public static final class styleable {
    public static final int[] LoadingImageView = {
      0x7f030054, 0x7f0300c2, 0x7f0300c3
    };
    public static final int LoadingImageView_circleCrop = 0;
    public static final int LoadingImageView_imageAspectRatio = 1;
    public static final int LoadingImageView_imageAspectRatioAdjust = 2;
  }
}
