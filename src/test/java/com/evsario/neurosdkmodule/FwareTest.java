/*
 * Exercises firmware updates from a folder holding versions.txt and one image, where each line
 * gives a version, a device id and a file name. neuroSetFwareSource loads the list and emits
 * either FWARE_VERSIONS or FWARE_ERROR. neuroStartFwareUpdate then sends the image to the Band
 * while FWARE_STEP events report progress. Error codes are read back in order from FWARE_ERROR
 * events.
 */
package com.evsario.neurosdkmodule;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONArray;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Firmware source, version list, update, and the check settings. */
public class FwareTest extends HostTest {

    /**
     * Writes the versions file as given, plus a 1000-byte image filled with 7 under
     * band_1_2_0.bin. Calling it again rewrites the same folder.
     */
    private File folder(String versions) throws Exception {
        File folder = new File(app.getFilesDir(), "fware");
        folder.mkdirs();
        Files.write(new File(folder, "versions.txt").toPath(), versions.getBytes());
        byte[] image = new byte[1000];
        Arrays.fill(image, (byte) 7);
        Files.write(new File(folder, "band_1_2_0.bin").toPath(), image);
        return folder;
    }

    private JSONArray versions(String path, boolean deviceIdAll) throws Exception {
        Answer answer = new Answer();
        module.neuroSetFwareSource(path, deviceIdAll, answer);
        assertEquals(0, answer.get("resultCode"));
        // The list arrives as an event only after the main looper runs, and its "list" value is a
        // JSON array in string form.
        idle();
        return new JSONArray((String) last("FWARE_VERSIONS").get("list"));
    }

    private List<Object> errors() {
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> event : all("FWARE_ERROR")) {
            list.add(event.get("error"));
        }
        return list;
    }

    @Test
    public void listVersionsAndUpdateBand() throws Exception {
        connect();
        // With deviceIdAll false, only lines whose id matches the Band's 7 are listed, so 1.3.0
        // with id 9 is dropped; allDevicesListsEveryVersion gets both.
        JSONArray list = versions(folder("1.2.0 7 band_1_2_0.bin\n1.3.0 9 other.bin\n").getPath(), false);
        assertEquals(1, list.length());
        assertEquals("1.2.0", list.getJSONObject(0).getString("version"));

        Answer answer = new Answer();
        module.neuroStartFwareUpdate("1.2.0", 7, answer);
        assertEquals(0, answer.get("resultCode"));
        idleFor(3000);
        List<Object> steps = new ArrayList<>();
        for (Map<String, Object> event : all("FWARE_STEP")) {
            steps.add(event.get("step") + ":" + event.get("percent"));
        }
        // Steps 0 and 1 come first at 0 percent, step 2 repeats as progress grows, and steps 3 and
        // 4 close at 100. The percents fit truncated 256-byte steps over the 1000-byte image: 256,
        // 512 and 768 give 25, 51 and 76.
        assertEquals(Arrays.asList("0:0", "1:0", "2:25", "2:51", "2:76", "2:100", "3:100", "4:100"), steps);
        assertEquals("1.2.0", band.fwareVersion);
        assertArrayEquals(Files.readAllBytes(new File(app.getFilesDir(), "fware/band_1_2_0.bin").toPath()),
                band.fwareImage.toByteArray());
    }

    @Test
    public void allDevicesListsEveryVersion() throws Exception {
        connect();
        assertEquals(2, versions(folder("1.2.0 7 band_1_2_0.bin\n1.3.0 9 other.bin\n").getPath(), true).length());
    }

    @Test
    public void folderErrorsReachHost() throws Exception {
        // Expected codes: 1 for an empty path, 2 for a folder that does not exist, 3 for a folder
        // without versions.txt, and 4 for a line whose id is not a number. A null callback is
        // accepted.
        File good = folder("1.2.0 7 band_1_2_0.bin\n");
        File noVersions = new File(app.getFilesDir(), "empty");
        noVersions.mkdirs();
        module.neuroSetFwareSource("", false, null);
        module.neuroSetFwareSource(new File(good, "missing").getPath(), false, null);
        module.neuroSetFwareSource(noVersions.getPath(), false, null);
        module.neuroSetFwareSource(folder("1.2.0 seven\n").getPath(), false, null);
        idle();
        assertEquals(Arrays.asList(1, 2, 3, 4), errors());
    }

    @Test
    public void updateErrorsReachHost() throws Exception {
        band.fwareVersion = "1.2.0";
        connect();
        // Errors in order: 5 for an unlisted version, and 5 again for a listed version under
        // another device id. Then 6 when the image file is missing, and 8 for the version the band
        // already runs. Last, with the version check off, 10 because the battery check is on and
        // 20 is below threshold 30.
        versions(folder("1.2.0 7 band_1_2_0.bin\n1.3.0 7 missing.bin\n").getPath(), false);
        module.neuroStartFwareUpdate("1.4.0", 7, null);
        module.neuroStartFwareUpdate("1.2.0", 9, null);
        module.neuroStartFwareUpdate("1.3.0", 7, null);
        module.neuroStartFwareUpdate("1.2.0", 7, null);
        module.neuroSettingFwareVersionCheckEnabled(false, null);
        band.batteryValue = 20;
        module.neuroSettingFwareBatteryCheckEnabled(true, 30, null);
        module.neuroStartFwareUpdate("1.2.0", 7, null);
        idleFor(3000);
        assertEquals(Arrays.asList(5, 5, 6, 8, 10), errors());
        // None of these cases begins a transfer, so no FWARE_STEP event exists.
        assertNull(last("FWARE_STEP"));
    }

    @Test
    public void checkSettingsReadBack() {
        Answer answer = new Answer();
        // Thresholds are clamped into 0 to 90: 95 is answered as 90 and -5 as 0.
        module.neuroSettingFwareBatteryCheckEnabled(false, 95, answer);
        assertEquals(90, answer.get("lowBatteryThreshold"));
        module.neuroGetSettingFwareBatteryCheckEnabled(answer);
        assertEquals(false, answer.get("enabled"));
        module.neuroSettingFwareBatteryCheckEnabled(true, -5, answer);
        assertEquals(0, answer.get("lowBatteryThreshold"));

        module.neuroSettingFwareVersionCheckEnabled(false, answer);
        module.neuroGetSettingFwareVersionCheckEnabled(answer);
        assertEquals(false, answer.get("enabled"));
    }
}
