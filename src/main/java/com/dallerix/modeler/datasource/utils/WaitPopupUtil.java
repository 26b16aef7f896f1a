package com.dallerix.modeler.datasource.utils;

public class WaitPopupUtil {

    /**
     * Shows a PNotify notice that has neither a close button nor a sticker.
     */
    public static native void showWaitPopup() /*-{
        $wnd.PNotify.alert({
            title: "提示",
            text: "数据加载中",
            type: 'info',
            buttons: {
                closer: false,
                sticker: false
            }
        });
    }-*/;

    /**
     * Removes every PNotify notice on the page, not only the wait notice.
     */
    public static native void hideWaitPopup() /*-{
        $wnd.PNotify.removeAll();
    }-*/;
}
