/*
 * A confirmation dialog whose positive button shows the retry string.
 */
package com.alvafen.app.common.list;

import com.alvafen.R;
import com.alvafen.app.common.ConfirmationDialog;

public class ErrorDialog extends ConfirmationDialog {

    public ErrorDialog () {
        setPositiveButton(R.string.retry);
    }

}
