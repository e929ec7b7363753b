/*
 * An edit text that, after a paste from the context menu, replaces its whole content with the
 * first clipboard item filtered down to phone-number characters.
 */
package com.bravirio.de.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import com.bravirio.de.callbacks.ListItem;

import java.util.ArrayList;

public class NumberEditText extends AppCompatEditText {

    ArrayList<ListItem> items;
    private Context context = null;

    public NumberEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        items = new ArrayList<>();
    }

    public void addItem(ListItem item) {
        try {
            items.add(item);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        // The framework paste runs first, and pasteNumber then overwrites its result; the menu's
        // consumed value is still returned unchanged.
        boolean consumed = super.onTextContextMenuItem(id);

        switch (id) {
            case android.R.id.paste:
                pasteNumber();

                break;
            case android.R.id.copy:
                break;
            case android.R.id.pasteAsPlainText:
                pasteNumber();
                break;
        }
        return consumed;
    }

    public void pasteNumber() {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);

        ClipData abc = clipboard.getPrimaryClip();
        // An empty or missing clip leaves the text exactly as the framework paste set it.
        if (abc == null || abc.getItemCount() == 0) {
            return;
        }
        ClipData.Item itemAbc = abc.getItemAt(0);
        // An item with no text, such as one holding only a URI, is skipped the same way.
        if (itemAbc.getText() == null) {
            return;
        }
        String txtAbc = itemAbc.getText().toString();
        // Every character other than digits, '-', '+' and space is removed. For example, "+49 (30)
        // 12345" becomes "+49 30 12345".
        txtAbc = txtAbc.replaceAll("[^\\d-+ ]", "");

        // This replaces the full field rather than inserting at the cursor.
        this.setText(txtAbc);
    }
}
