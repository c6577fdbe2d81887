package com.torvilor.remote;

public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int light_blue=0x7f050000;
        public static final int white=0x7f050001;
    }
    public static final class drawable {
        public static final int camera=0x7f020000;
        public static final int doc_audio=0x7f020001;
        public static final int doc_binary=0x7f020002;
        public static final int doc_image=0x7f020003;
        public static final int doc_office=0x7f020004;
        public static final int doc_pdf=0x7f020005;
        public static final int doc_text=0x7f020006;
        public static final int doc_video=0x7f020007;
        public static final int downloaded=0x7f020008;
        public static final int folder=0x7f020009;
        public static final int ic_menu_home=0x7f02000a;
        public static final int ic_menu_logoff=0x7f02000b;
        public static final int icon=0x7f02000c;
        public static final int local_tab=0x7f02000d;
        public static final int photos=0x7f02000e;
        public static final int readynas_connected=0x7f02000f;
        public static final int readynas_disconnected=0x7f020010;
        public static final int remote_tab=0x7f020011;
        public static final int splash=0x7f020012;
        public static final int tab_local=0x7f020013;
        public static final int tab_remote=0x7f020014;
        public static final int tab_settings=0x7f020015;
    }
    public static final class string {
        public static final int app_name=0x7f060004;
        public static final int application_error=0x7f060041;
        public static final int application_not_available=0x7f060036;
        public static final int backToNASList=0x7f06002a;
        public static final int binary=0x7f06001f;
        public static final int buy_button=0x7f060045;
        public static final int cancel_transfer=0x7f06002b;
        public static final int choose_folder=0x7f06003f;
        public static final int choose_folder_title=0x7f060040;
        public static final int choose_other=0x7f06003e;
        public static final int close_button=0x7f060048;
        public static final int connectedAsTemplate=0x7f06001c;
        public static final int delete_dialog_cancel=0x7f060031;
        public static final int delete_dialog_message_template=0x7f06002e;
        public static final int delete_dialog_ok=0x7f060030;
        public static final int delete_dialog_title=0x7f06002f;
        public static final int delete_file=0x7f060034;
        public static final int dir=0x7f06001e;
        public static final int download_dialog_cancel=0x7f060018;
        public static final int download_dialog_message_template=0x7f060016;
        public static final int download_dialog_ok=0x7f060017;
        public static final int download_dialog_title=0x7f060015;
        public static final int downloaded_dialog_close=0x7f060039;
        public static final int downloaded_dialog_view=0x7f060038;
        public static final int downloading=0x7f060021;
        public static final int error_file_does_not_exists=0x7f060035;
        public static final int exit=0x7f060033;
        public static final int file_downloaded_successfully=0x7f060037;
        public static final int hello=0x7f060003;
        public static final int hintPassword=0x7f060008;
        public static final int hintUsername=0x7f060006;
        public static final int image=0x7f06002c;
        public static final int licensing_error_dialog_title=0x7f060047;
        public static final int media_removed=0x7f06002d;
        public static final int menu_upload=0x7f060029;
        public static final int no_files=0x7f060032;
        public static final int operation_changing_directory=0x7f06003d;
        public static final int operation_connect_share=0x7f06004d;
        public static final int operation_connecting=0x7f06003a;
        public static final int operation_disconnecting=0x7f06003b;
        public static final int operation_get_shares=0x7f060049;
        public static final int operation_reading_directory=0x7f06003c;
        public static final int overwritePrompt=0x7f060027;
        public static final int overwrite_dialog_cancel=0x7f060026;
        public static final int overwrite_dialog_ok=0x7f060025;
        public static final int overwrite_dialog_title=0x7f060024;
        public static final int pleaseWaitHeader=0x7f060020;
        public static final int quit_button=0x7f060046;
        public static final int selectPicture=0x7f060028;
        public static final int settings_version=0x7f060042;
        public static final int textFTPSettings=0x7f060010;
        public static final int textShareSettings=0x7f06004b;
        public static final int titleAnonymous=0x7f060012;
        public static final int titleBrowseFTP=0x7f060050;
        public static final int titleBrowseSMB=0x7f06004f;
        public static final int titleCamera=0x7f06001b;
        public static final int titleConnect=0x7f06000b;
        public static final int titleConnecting=0x7f06000d;
        public static final int titleDisconnect=0x7f06000e;
        public static final int titleDisconnected=0x7f06001d;
        public static final int titleDownloads=0x7f060019;
        public static final int titleEditFTPSettings=0x7f06000f;
        public static final int titleEditShareSettings=0x7f06004e;
        public static final int titleFeedback=0x7f06000c;
        public static final int titleGuest=0x7f06004a;
        public static final int titleKeepSigning=0x7f06000a;
        public static final int titleLeaveNetwork=0x7f060052;
        public static final int titleLocalFiles=0x7f060000;
        public static final int titleLogout=0x7f060051;
        public static final int titlePassword=0x7f060007;
        public static final int titlePhotos=0x7f06001a;
        public static final int titleRememberPassword=0x7f060009;
        public static final int titleRemote=0x7f060001;
        public static final int titleSave=0x7f060014;
        public static final int titleServer=0x7f060011;
        public static final int titleSettings=0x7f060002;
        public static final int titleShare=0x7f06004c;
        public static final int titleUsername=0x7f060005;
        public static final int toggleOff=0x7f060013;
        public static final int unlicensed_dialog_body=0x7f060044;
        public static final int unlicensed_dialog_title=0x7f060043;
        public static final int uploadButton=0x7f060022;
        public static final int uploading=0x7f060023;
    }
    public static final class array {
        public static final int action_dialog_items=0x7f040000;
    }
    public static final class id {
        public static final int backToList=0x7f080018;
        public static final int btnAnonymous=0x7f08000b;
        public static final int btnConnect=0x7f080015;
        public static final int btnGuest=0x7f080016;
        public static final int btnSave=0x7f08000c;
        public static final int chkAutoconnect=0x7f080012;
        public static final int chkRememberPassword=0x7f080011;
        public static final int chooseButton=0x7f080001;
        public static final int editPassword=0x7f08000a;
        public static final int editServer=0x7f080008;
        public static final int editUsername=0x7f080009;
        public static final int empty_label=0x7f080000;
        public static final int exit=0x7f080019;
        public static final int fileDate=0x7f080006;
        public static final int fileName=0x7f080002;
        public static final int fileSize=0x7f080005;
        public static final int foldersSpinner=0x7f080007;
        public static final int iconView=0x7f080004;
        public static final int item_title=0x7f08000e;
        public static final int list=0x7f080010;
        public static final int nasName=0x7f08000f;
        public static final int progressBar1=0x7f080014;
        public static final int progress_large=0x01010000;
        public static final int splashImage=0x7f080017;
        public static final int txtVersion=0x7f080013;
        public static final int uploadButton=0x7f080003;
        public static final int webView=0x7f08000d;
    }
    public static final class layout {
        public static final int browse_for_folder=0x7f030000;
        public static final int cifs_folder=0x7f030001;
        public static final int cifs_folder_upload=0x7f030002;
        public static final int cifs_item=0x7f030003;
        public static final int downloads=0x7f030004;
        public static final int downloads_dialog=0x7f030005;
        public static final int ftp_folder=0x7f030006;
        public static final int ftp_folder_upload=0x7f030007;
        public static final int ftp_item=0x7f030008;
        public static final int ftp_settings=0x7f030009;
        public static final int image_viewer=0x7f03000a;
        public static final int main=0x7f03000b;
        public static final int my_files_item=0x7f03000c;
        public static final int readynas_item=0x7f03000d;
        public static final int remote=0x7f03000e;
        public static final int settings=0x7f03000f;
        public static final int share_settings=0x7f030010;
        public static final int splash=0x7f030011;
    }
    public static final class menu {
        public static final int ftp_menu=0x7f070000;
        public static final int remote_menu=0x7f070001;
    }
}
