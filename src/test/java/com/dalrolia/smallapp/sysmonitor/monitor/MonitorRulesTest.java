/*
 * Checks how the monitors turn raw readings into a percent and a display text: CPU busy share,
 * memory, network rate, GPU clock, storage and battery temperature. Each test feeds values through
 * Robolectric shadows, temp files set into private path fields by reflection, or shared
 * preferences, then reads getPercent and getPercentText by index. Preference changes show up in
 * the next text call, with no refresh in between.
 */
package com.dalrolia.smallapp.sysmonitor.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Environment;

import com.dalrolia.smallapp.sysmonitor.setting.SettingsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MonitorRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void cpuUsageIsTheBusyShareSinceThePreviousSample() {
        // Fields after the label follow /proc/stat order (user, nice, system, idle, ...). The
        // first sample is 200 busy of 200, giving 100; the second adds 200 busy and 50 idle, so
        // 200/250 = 80.
        CpuCoreStat stat = new CpuCoreStat(null);
        stat.update("cpu 100 0 100 0 0 0 0 0".split(" "));
        assertEquals(100, stat.getUsage());
        stat.update("cpu 200 0 200 50 0 0 0 0".split(" "));
        assertEquals(80, stat.getUsage());
        // An identical sample leaves a zero total difference, which the test expects to give 0.
        stat.update("cpu 200 0 200 50 0 0 0 0".split(" "));
        assertEquals(0, stat.getUsage());
    }

    /**
     * Takes kilobytes and stores bytes, since MemoryInfo holds byte counts.
     */
    private void setMemory(long totalKb, long freeKb) {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        info.totalMem = totalKb * 1024;
        info.availMem = freeKb * 1024;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);
    }

    @Test
    public void memoryTextSwitchesUnitAtNineFivePercentOfTheNext() {
        setMemory(4000000, 1000000);
        MemoryMonitor memory = new MemoryMonitor(app);
        // Index 1 is free memory and 2 is used. 1,000,000 KB is 976.6 MB, which is over 95% of
        // 1024 MB, so it shows as 0.95 GB. The used 3,000,000 KB is 2.86 GB, and 3,000,000 of
        // 4,000,000 gives 75.
        assertEquals("0.95 GB", memory.getPercentText(1));
        assertEquals("2.86 GB", memory.getPercentText(2));
        assertEquals(75, memory.getPercent(1));
        // 996,000 KB is just under 95% of a gigabyte (996,147.2 KB), so it stays 972.66 MB; the
        // 500 KB used stays in KB.
        setMemory(996500, 996000);
        memory.refresh();
        assertEquals("972.66 MB", memory.getPercentText(1));
        assertEquals("500.00 KB", memory.getPercentText(2));
    }

    @Test
    public void networkTextIsARateInBitsOrBytes() throws InterruptedException {
        ShadowTrafficStats.setTotalRxBytes(0);
        ShadowTrafficStats.setTotalTxBytes(0);
        NetworkMonitor network = new NetworkMonitor(app);
        // The monitor times its samples by the wall clock: 100 to 500 ms keep each rate in its unit.
        Thread.sleep(100);
        ShadowTrafficStats.setTotalRxBytes(10000000);
        ShadowTrafficStats.setTotalTxBytes(2000);
        network.refresh();
        // Index 2 is received traffic and 1 is sent. 10,000,000 bytes in 0.1 to 0.5 s is about 160
        // to 800 megabits per second; 2000 bytes is about 32 to 160 kilobits per second.
        assertTrue(network.getPercentText(2).endsWith(" Mb/s"));
        assertTrue(network.getPercentText(1).endsWith(" Kb/s"));
        // use_b switches to bytes, giving about 20 to 100 MB/s.
        SettingsHelper.getPreferences(app).edit().putBoolean("use_b", true).commit();
        assertTrue(network.getPercentText(2).endsWith(" MB/s"));
        // Ten bytes over at least 100 ms is at most 100 B/s.
        ShadowTrafficStats.setTotalTxBytes(2010);
        Thread.sleep(100);
        network.refresh();
        assertTrue(network.getPercentText(1).endsWith(" B/s"));
    }

    private static String sysfsFile(String text) throws Exception {
        File file = File.createTempFile("sysfs", null);
        Files.write(file.toPath(), text.getBytes());
        return file.getPath();
    }

    @Test
    public void gpuMaximumThatIsNoSingleNumberFallsBackToTheClock() throws Exception {
        CpuGpuMonitor speed = new CpuGpuMonitor(app);
        // The files of a device whose GPU clock reads 400 MHz and whose max file is a DVFS table.
        ReflectionHelpers.setField(speed, "cpuStatePath", sysfsFile("300000 10\n1500000 20\n"));
        ReflectionHelpers.setField(speed, "gpuPath", sysfsFile("400000000\n"));
        // Several numbers are not taken as a maximum, so the 400 MHz current clock also serves as
        // the maximum, giving 100.
        ReflectionHelpers.setField(speed, "gpuMaxPath", sysfsFile("100 177 266 350 400 533\n"));
        speed.refresh();
        assertEquals("400.0 Mhz", speed.getPercentText(2));
        assertEquals(100, speed.getPercent(2));
    }

    @Test
    public void storageTextShowsFreeOrUsedBytes() {
        // ShadowStatFs blocks are 4096 bytes, so 2^19 free blocks are 2 GiB, and the 256 extra
        // blocks are 1 MiB used.
        int blocks = 1 << 19;
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), blocks + 256, blocks, blocks);
        StorageMonitor storage = new StorageMonitor(app);
        storage.refresh();
        storage.refresh();
        assertEquals("2.00 GB(F)", storage.getPercentText(101));
        // "2" switches the text from free to used; 256 of 524,544 blocks truncates to 0 percent.
        SettingsHelper.getPreferences(app).edit().putString("mon_stor_label", "2").commit();
        assertEquals("1.00 MB(U)", storage.getPercentText(101));
        assertEquals(0, storage.getPercent(101));
    }

    @Test
    public void temperatureIsShownInFahrenheitAgainstAConvertedLimit() {
        // EXTRA_TEMPERATURE counts tenths of a degree Celsius, so 400 is 40.0 ℃; a sticky
        // broadcast still reaches a monitor created afterwards.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 400));
        TemperatureMonitor temperature = new TemperatureMonitor(app);
        assertEquals("40.0 \u2103", temperature.getPercentText(1));
        assertEquals(57, temperature.getPercent(1));
        // 40 ℃ shows as 104 ℉ and the 50 ℃ limit as 122 ℉; 104/122 truncates to 85.
        SettingsHelper.getPreferences(app).edit().putBoolean("use_f", true).putInt("temp_max", 50).commit();
        assertEquals("104.0 \u2109", temperature.getPercentText(1));
        assertEquals(122, temperature.getMaxTemperature(1));
        assertEquals(85, temperature.getPercent(1));
    }
}
