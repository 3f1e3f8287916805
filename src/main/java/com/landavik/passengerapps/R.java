package com.landavik.passengerapps;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int bootsplash_background = 0x7f06002d;
    public static int widget_icon_background = 0x7f060460;
  }

  public static final class drawable {
    private drawable() {}

    public static int assets_icons_add = 0x7f080079;
    public static int assets_icons_products_comfort = 0x7f08007a;
    public static int assets_icons_products_large56 = 0x7f08007b;
    public static int assets_icons_products_large57 = 0x7f08007c;
    public static int assets_icons_products_large78 = 0x7f08007d;
    public static int assets_icons_products_parcel = 0x7f08007e;
    public static int assets_icons_products_premium = 0x7f08007f;
    public static int assets_icons_products_school = 0x7f080080;
    public static int assets_icons_products_standard = 0x7f080081;
    public static int assets_icons_products_wheelchair = 0x7f080082;
    public static int assets_images_backgroundlocation = 0x7f080083;
    public static int assets_images_brands_brandlogos = 0x7f080084;
    public static int assets_images_campaignstartscreen = 0x7f080085;
    public static int assets_images_favourite_empty = 0x7f080086;
    public static int assets_images_logo = 0x7f080087;
    public static int assets_images_logo_symbol_only = 0x7f080088;
    public static int assets_images_notificationsbackground = 0x7f080089;
    public static int assets_images_terms = 0x7f08008a;
    public static int bootsplash_logo = 0x7f08008e;
    public static int brand_logo = 0x7f08008f;
    public static int circle_marker = 0x7f080098;
    public static int ic_favourite_widget = 0x7f0800d9;
    public static int ic_home_widget = 0x7f0800da;
    public static int ic_work_widget = 0x7f0800e7;
    public static int node_modules_reactnavigation_elements_lib_module_assets_backicon = 0x7f08012d;
    public static int node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 0x7f08012e;
    public static int node_modules_reactnavigation_elements_lib_module_assets_clearicon = 0x7f08012f;
    public static int node_modules_reactnavigation_elements_lib_module_assets_closeicon = 0x7f080130;
    public static int node_modules_reactnavigation_elements_lib_module_assets_searchicon = 0x7f080131;
    public static int rn_edit_text_material = 0x7f080145;
  }

  public static final class id {
    private id() {}

    public static int brand_logo = 0x7f09007e;
    public static int icon_home = 0x7f09011a;
    public static int icon_work = 0x7f09011c;
    public static int label_home = 0x7f09012d;
    public static int label_work = 0x7f09012e;
    public static int row_home = 0x7f0901dd;
    public static int row_work = 0x7f0901df;
    public static int subtitle_home = 0x7f090220;
    public static int subtitle_work = 0x7f090221;
    public static int title_home = 0x7f090247;
    public static int title_work = 0x7f090249;
    public static int widget_content = 0x7f090273;
    public static int widget_root = 0x7f090274;
    public static int widget_signed_out_root = 0x7f090275;
  }

  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port = 0x7f0a0046;
  }

  public static final class layout {
    private layout() {}

    public static int widget_quick_book_medium = 0x7f0c0092;
    public static int widget_quick_book_signed_out = 0x7f0c0093;
    public static int widget_quick_book_small = 0x7f0c0094;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0e0000;
    public static int ic_launcher_background = 0x7f0e0001;
    public static int ic_launcher_foreground = 0x7f0e0002;
    public static int ic_launcher_monochrome = 0x7f0e0003;
  }

  public static final class raw {
    private raw() {}

    public static int keep = 0x7f100003;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f11001e;
    public static int app_scheme = 0x7f11001f;
    public static int com_google_firebase_crashlytics_mapping_file_id = 0x7f110055;
    public static int default_web_client_id = 0x7f110084;
    public static int facebook_app_id = 0x7f11008a;
    public static int facebook_client_token = 0x7f11008b;
    public static int firebase_database_url = 0x7f110094;
    public static int gcm_defaultSenderId = 0x7f110095;
    public static int google_api_key = 0x7f110099;
    public static int google_app_id = 0x7f11009a;
    public static int google_crash_reporting_api_key = 0x7f11009b;
    public static int google_storage_bucket = 0x7f11009c;
    public static int live_notification_arriving_in = 0x7f1100a6;
    public static int live_notification_booking_cancelled = 0x7f1100a7;
    public static int live_notification_channel_driver_arrived = 0x7f1100a8;
    public static int live_notification_channel_driver_on_way = 0x7f1100a9;
    public static int live_notification_channel_trip_updates = 0x7f1100aa;
    public static int live_notification_dash_min = 0x7f1100ab;
    public static int live_notification_driver_arrived = 0x7f1100ac;
    public static int live_notification_finding_new_car = 0x7f1100ad;
    public static int live_notification_go_to_pickup = 0x7f1100ae;
    public static int live_notification_heading_to_destination = 0x7f1100af;
    public static int live_notification_looking_for_car = 0x7f1100b0;
    public static int live_notification_min_format = 0x7f1100b1;
    public static int live_notification_no_show = 0x7f1100b2;
    public static int live_notification_rate_trip = 0x7f1100b3;
    public static int live_notification_rate_trip_generic = 0x7f1100b4;
    public static int live_notification_rate_trip_to = 0x7f1100b5;
    public static int live_notification_searching = 0x7f1100b6;
    public static int live_notification_trip_completed = 0x7f1100b7;
    public static int live_notification_trip_started = 0x7f1100b8;
    public static int new_relic_android_app_key = 0x7f110130;
    public static int project_id = 0x7f11013d;
    public static int quick_book_favourite_label = 0x7f11013e;
    public static int quick_book_home_label = 0x7f11013f;
    public static int quick_book_setup_label = 0x7f110140;
    public static int quick_book_signed_out_cta = 0x7f110141;
    public static int quick_book_signed_out_label = 0x7f110142;
    public static int quick_book_widget_description = 0x7f110143;
    public static int quick_book_widget_label = 0x7f110144;
    public static int quick_book_work_label = 0x7f110145;
    public static int react_native_dev_server_ip = 0x7f110147;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 0x7f12000d;
    public static int BootTheme = 0x7f120127;
  }

  public static final class xml {
    private xml() {}

    public static int appwidget_quick_book_medium_info = 0x7f140000;
    public static int appwidget_quick_book_small_info = 0x7f140001;
  }
}
