package com.pelrofen.mindr.net.messages.status;

import android.content.Context;

import com.pelrofen.mindr.MindrState;
import com.pelrofen.mindr.utils.Utils;

public class Warning extends StateMessage {
    private static final long serialVersionUID = 1051390391833506595L;

    /**
     * The msg argument is not sent; only the current contacts go with the WARNING state.
     */
    public Warning(Context context, String msg) {
        super(context, MindrState.State.WARNING.ordinal());
        addFormParam("e", Utils.getCurrentContactsForServer(getContext()));
    }

}
