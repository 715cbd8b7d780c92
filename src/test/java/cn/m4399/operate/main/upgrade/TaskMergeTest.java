/*
 * Runs TaskMerge on real files. An old and a new package are written to a temp directory, and the
 * xdelta3 tool on the machine makes a patch from them. The merge must rebuild the new bytes into a
 * file named after the patch without its .patch suffix, then start the installer. The listener
 * records stage durations and error events, and each run waits for exactly two entries. Two
 * failing runs then check the messages for an unreadable patch and for a file that is no patch.
 */
package cn.m4399.operate.main.upgrade;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import cn.m4399.operate.EventListener2;
import cn.m4399.operate.GameHost;

@RunWith(RobolectricTestRunner.class)
public class TaskMergeTest {

    @Test
    public void patchMakesTheNewPackageForTheInstaller() throws Exception {
        GameHost.start(false);
        File dir = Files.createTempDirectory("upd").toFile();
        File old = new File(dir, "game-1.apk");
        File fresh = new File(dir, "fresh.apk");
        File patch = new File(dir, "game-2.apk.patch");
        Files.write(old.toPath(), "PK old game classes v1 and its assets".getBytes("UTF-8"));
        byte[] expected = "PK old game classes v2, new assets and a level".getBytes("UTF-8");
        Files.write(fresh.toPath(), expected);
        // xdelta3 must be on the PATH: -e encodes, -f overwrites, -s names the source, and exit
        // code 0 means the patch was written.
        assertEquals(0, new ProcessBuilder("xdelta3", "-e", "-f", "-s", old.getPath(), fresh.getPath(), patch.getPath())
                .inheritIO().start().waitFor());

        List<String> events = new ArrayList<>();
        // Only data[0] of each duration report is kept, labelled as a stage; events keep their
        // code and message.
        EventListener2 listener = new EventListener2() {
            @Override
            public void onEvent(int what, String codex, Object t) {
                events.add("event " + what + " " + codex);
            }

            @Override
            public void onDurations(long... data) {
                events.add("stage " + data[0]);
            }
        };
        // Below N the installer gets the file itself (the FileProvider path is the SDK download's).
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 23);
        try {
            TaskMerge merge = new TaskMerge();
            merge.listener = listener;
            merge.execute(old.getPath(), patch.getPath());
            // Results arrive later, so the test polls until both entries are in.
            GameHost.until(() -> events.size() == 2);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
        File merged = new File(dir, "game-2.apk");
        // A successful merge reports stage 4 then stage 5, with no event between them.
        assertEquals("[stage 4, stage 5]", events.toString());
        assertArrayEquals(expected, Files.readAllBytes(merged.toPath()));
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // At SDK_INT 23 the installer gets a file: URI of the merged package.
        assertEquals(Uri.fromFile(merged), install.getData());

        // A patch that doesn't fit fails with the merge's message, and leaves no output.
        events.clear();
        TaskMerge broken = new TaskMerge();
        broken.listener = listener;
        // game-1.apk.patch was never created, so the patch cannot be read: stage 4, then event 1.
        broken.execute(fresh.getPath(), old.getPath() + ".patch");
        GameHost.until(() -> events.size() == 2);
        assertEquals("[stage 4, event 1 无法读取安装包或补丁文件]", events.toString());
        // Text that is not a patch fails in the merge itself with event 2, and bad.apk, the output
        // it would have written, must not exist.
        Files.write(new File(dir, "bad.apk.patch").toPath(), "not a patch".getBytes("UTF-8"));
        events.clear();
        broken = new TaskMerge();
        broken.listener = listener;
        broken.execute(fresh.getPath(), new File(dir, "bad.apk.patch").getPath());
        GameHost.until(() -> events.size() == 2);
        assertEquals("[stage 4, event 2 补丁合并失败]", events.toString());
        assertFalse(new File(dir, "bad.apk").exists());
    }
}
