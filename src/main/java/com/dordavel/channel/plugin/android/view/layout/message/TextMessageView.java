/*
 * Shows a message's blocks as a single text, one line per block value.
 */
package com.dordavel.channel.plugin.android.view.layout.message;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.dordavel.channel.plugin.android.model.rest.Block;

import java.util.List;

/**
 * A message's text: its blocks, one paragraph each.
 */
public class TextMessageView extends AppCompatTextView {

    public TextMessageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBlocks(List<Block> blocks) {
        // A null list gives empty text and null values are skipped, so blocks "Hi", null and "Bye"
        // show as two lines.
        setText(Stream.ofNullable(blocks).map(Block::getValue).withoutNulls().collect(Collectors.joining("\n")));
    }
}
