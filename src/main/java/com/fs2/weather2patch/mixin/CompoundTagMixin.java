/*
 * Replaces CompoundTag serialization: the tag map is copied while holding this tag's monitor, then
 * each entry is written from the copy and the original write is cancelled.
 */
package com.fs2.weather2patch.mixin;

import java.io.DataOutput;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(CompoundTag.class)
public abstract class CompoundTagMixin {

    @Shadow private Map<String, Tag> tags;

    /**
     * Writes the tags from a copy taken under a lock on this tag,
     * replacing the original write.
     */
    @Inject(method = "write", at = @At("HEAD"), cancellable = true)
    private void safeWrite(DataOutput output, CallbackInfo ci) throws IOException {
        Map<String, Tag> snapshot;
        // Only other code that synchronizes on this same tag is held off while the map is copied.
        synchronized (this) {
            snapshot = new HashMap<>(this.tags);
        }
        // Looping over the copy keeps later changes to the live map out of this write.
        for (Map.Entry<String, Tag> entry : snapshot.entrySet()) {
            Tag tag = entry.getValue();
            output.writeByte(tag.getId());
            // An entry with type id 0 gets only its type byte, with no name or payload.
            if (tag.getId() != 0) {
                output.writeUTF(entry.getKey());
                tag.write(output);
            }
        }
        // The trailing zero byte ends the compound in the output.
        output.writeByte(0);
        // Cancelling stops the original write from also running and writing every entry a second
        // time.
        ci.cancel();
    }
}
