/*
 * Supplies the process-wide EmojiCompat for the widget tests. configure either resets it to
 * nothing, or installs a config whose loader parks its callback in pending, optionally loading at
 * once. finishLoad builds the metadata with FlatBuffers, wraps it in a minimal font buffer and
 * hands the resulting repo to that callback, so it must follow a configure(false) call.
 * assertEmojiSpans counts the EmojiSpan objects across a whole text.
 */
package emoji.widget;

import static org.junit.Assert.assertEquals;

import android.graphics.Typeface;
import android.text.Spanned;

import androidx.emoji2.text.*;
import androidx.emoji2.text.flatbuffer.*;

import java.nio.ByteBuffer;

/**
 * EmojiCompat on metadata built here (no font is downloaded) whose one emoji is U+1F600 twice: a
 * sequence the platform treats as two, so only EmojiCompat deletes it whole.
 */
final class TestEmoji {
    static final String EMOJI = new String(Character.toChars(0x1F600)).repeat(2);
    /**
     * Set by the loader lambda when a config starts loading; finishLoad completes whichever load
     * stored it most recently.
     */
    private static EmojiCompat.MetadataRepoLoaderCallback pending;

    /** loaded: null not configured, false loading until finishLoad(), true loaded. */
    static void configure(Boolean loaded) {
        if (loaded == null) {
            EmojiCompat.reset((EmojiCompat) null);
            return;
        }
        // The anonymous subclass lets the loader be given as a lambda, and setReplaceAll(true)
        // puts spans on every matching emoji, not only on ones the system cannot draw.
        EmojiCompat.reset(new EmojiCompat.Config(cb -> pending = cb) { }
                .setReplaceAll(true).setUseAfterUpdatableSystemFonts(true));
        if (loaded) finishLoad();
    }

    static void finishLoad() {
        // Builds a metadata list with one item for the two-code-point sequence; its bytes become
        // the payload of the font buffer below.
        FlatBufferBuilder b = new FlatBufferBuilder();
        int cps = MetadataItem.createCodepointsVector(b, new int[]{0x1F600, 0x1F600});
        int item = MetadataItem.createMetadataItem(b, 1, true, (short) 0, (short) 0, (short) 9, (short) 9, cps);
        b.finish(MetadataList.createMetadataList(b, 1, MetadataList.createListVector(b, new int[]{item}), 0));
        byte[] meta = b.sizedByteArray();
        // an OpenType file with one 'meta' table holding one 'Emji' data map
        ByteBuffer font = ByteBuffer.allocate(56 + meta.length).putInt(0x10000).putShort((short) 1)
                .put(new byte[6]).putInt(0x6D657461).putInt(0).putInt(28).putInt(0).putInt(1).putInt(0)
                .putInt(0).putInt(1).putInt(0x456D6A69).putInt(28).putInt(meta.length).put(meta);
        try {
            // rewind() puts the buffer back at position 0 after all the puts, so the repo reads
            // the font from its start; a parse IOException fails the test.
            pending.onLoaded(MetadataRepo.create(Typeface.DEFAULT, font.rewind()));
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    static void assertEmojiSpans(int expected, CharSequence text) {
        // The cast assumes a Spanned text, such as an Editable or the result of a transformation
        // method.
        assertEquals(expected, ((Spanned) text).getSpans(0, text.length(), EmojiSpan.class).length);
    }
}
