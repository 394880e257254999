/*
 * Checks through reflection that CompoundTagMixin's private safeWrite writes every entry of its
 * tags map and then cancels the callback, even when a tag's write adds to that map.
 */
package com.fs2.weather2patch.mixin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;

import net.minecraft.nbt.Tag;

import org.junit.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

public class CompoundTagMixinTest {

    @Test
    public void writesFromACopyAndCancels() throws Exception {
        var tags = new HashMap<String, Tag>();
        Tag tag = new Tag() {
            public byte getId() {
                return 1;
            }

            public void write(DataOutput output) throws IOException {
                output.writeByte(7);
                // Adding to the map while it is being written can make a live HashMap iteration
                // throw ConcurrentModificationException; the expected bytes hold no "c" entry.
                tags.put("c", this);
            }
        };
        tags.put("a", tag);
        tags.put("b", tag);
        var mixin = new CompoundTagMixin() {};
        var field = CompoundTagMixin.class.getDeclaredField("tags");
        field.setAccessible(true);
        field.set(mixin, tags);
        var safeWrite = CompoundTagMixin.class.getDeclaredMethod("safeWrite", DataOutput.class, CallbackInfo.class);
        safeWrite.setAccessible(true);
        var bytes = new ByteArrayOutputStream();
        // The true argument makes the callback cancellable.
        var ci = new CallbackInfo("write", true);
        safeWrite.invoke(mixin, new DataOutputStream(bytes), ci);

        // Each entry is id 1, the writeUTF length 0 1, the key, and payload 7; a final 0 ends the
        // compound.
        assertArrayEquals(new byte[] {1, 0, 1, 'a', 7, 1, 0, 1, 'b', 7, 0}, bytes.toByteArray());
        assertTrue(ci.isCancelled());
    }
}
