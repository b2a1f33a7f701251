/*
 * Supplies CPU and battery temperatures, selected by type, as text, as a percent of a configured
 * maximum and as a color. The constructor registers a battery receiver that pushes battery
 * temperature into battTemp, and it picks the first openable CPU sensor file. Each refresh then
 * reopens that file, reads its first line into cpuTemp and closes it. The display methods read
 * both fields and convert to Fahrenheit when use_f is set.
 */
package com.dalrolia.smallapp.sysmonitor.monitor;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.dalrolia.util.ColorUtils;
import com.dalrolia.util.DebugLog;
import com.dalrolia.smallapp.sysmonitor.R;
import com.dalrolia.smallapp.sysmonitor.setting.SettingsHelper;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Locale;

public class TemperatureMonitor extends Monitor {

    /**
     * Order matters: the constructor stops at the first entry that opens, so earlier entries win
     * on devices that expose several.
     */
    public static final String[] TEMP_PATHS = {
            "/sys/power/pnpmgr/thermal/thermal_temp_cpu0",
            "/sys/devices/virtual/thermal/thermal_zone6/temp",
            "/sys/class/thermal/thermal_zone6/temp",
            "/sys/class/i2c-adapter/i2c-4/4-004c/temperature",
            "/sys/devices/platform/s5p-tmu/temperature",
            "/sys/devices/system/cpu/cpu0/cpufreq/cpu_temp",
            "/sys/devices/virtual/thermal/thermal_zone0/temp" };

    /**
     * Rebuilt on each refresh as the sensor path, a blank line and the raw first line read;
     * getDetails returns it.
     */
    private final StringBuilder report = new StringBuilder();
    private final BroadcastReceiver receiver = new TemperatureReceiver(this);
    private RandomAccessFile tempFile;

    /**
     * Null when no candidate opened. Since path is final, tempFile then stays null and cpuTemp
     * stays 0.
     */
    private final String path; // resolved file path

    private float cpuTemp;

    float battTemp;

    public TemperatureMonitor(final Context context) {
        super(context);
        // ACTION_BATTERY_CHANGED is sticky, so the current battery state arrives soon after
        // registering rather than only on the next change.
        context.registerReceiver(receiver, new IntentFilter(
                Intent.ACTION_BATTERY_CHANGED));

        // find the first readable temperature file
        String foundWorkingPath = null;
        // This only checks that the file opens, closing it unread. If no candidate opens, path
        // stays null.
        for (final String eachPath : TEMP_PATHS) {
            try {
                new RandomAccessFile(eachPath, "r").close();
                foundWorkingPath = eachPath;
                DebugLog.log("Temp can be read at" + eachPath);
                break;
            } catch (final IOException e) {
                DebugLog.log("Temp can't be read at" + eachPath);
            }
        }
        path = foundWorkingPath;
    }

    @Override
    public void refresh() {
        // FileNotFoundException must be caught before IOException, because it is a subclass. On an
        // open failure tempFile is nulled, so a later close() does not act on the handle left by
        // the previous refresh.
        try {
            openSensor();
            readTemperature();
            close();
        } catch (final FileNotFoundException e) {
            tempFile = null;
            DebugLog.log("cannot open " + report + ": " + e);
        } catch (final IOException e) {
            DebugLog.log("cannot close " + report + ": " + e);
        }
    }

    private void openSensor() throws FileNotFoundException {
        if (report.length() >= 1) {
            report.delete(0, report.length());
        }
        if (path != null) {
            tempFile = new RandomAccessFile(path, "r");
            report.append(path + "\n\n");
        }
    }

    public void close() throws IOException {
        if (tempFile != null) {
            tempFile.close();
        }
    }

    private void readTemperature() {
        if (tempFile != null) {
            try {
                tempFile.seek(0);
                // Only the first line is read, and its text is used as-is with no scaling. An
                // empty file gives null, which appends "null" to the report and keeps the previous
                // cpuTemp.
                final String line = tempFile.readLine();
                report.append(line);
                if (line != null) {
                    cpuTemp = Float.valueOf(line);
                }
            } catch (final IOException ex) {
                DebugLog.log("Ops: " + ex);
            }
        }
    }

    private float celsiusToFahrenheit(final float celsius) {
        // Example: 31.5 C gives 1.8 * 31.5 + 32 = 88.7 F.
        return 1.8F * celsius + 32F;
    }

    @Override
    @SuppressLint("DefaultLocale")
    public String getValue(final int type) {
        // type 2 is the CPU sensor, anything else the battery
        float tempToDisplay = 0;
        if (type == 2) {
            tempToDisplay = cpuTemp;
        } else {
            tempToDisplay = battTemp;
        }

        final SharedPreferences prefs = SettingsHelper.getPreferences(getContext());
        final boolean useFahrenheit = prefs.getBoolean("use_f", false);
        final float value = useFahrenheit ? celsiusToFahrenheit(tempToDisplay)
                : tempToDisplay; // conversion + value
        // Always one decimal with a dot, whatever the device locale; 88.66 becomes "88.7".
        return String.format(Locale.ENGLISH, "%.1f", value);
    }

    @Override
    public String getTitle(final int type) {
        final Resources res = getContext().getResources();
        return res.getString(type == 2 ? R.string.txt_temp_cpu_title
                : R.string.txt_temp_batt_title);
    }

    @Override
    public String getPercentText(final int type) {
        final SharedPreferences prefs = SettingsHelper.getPreferences(getContext());
        final StringBuilder builder = new StringBuilder();
        final boolean useFahrenheit = prefs.getBoolean("use_f", false);
        final String unitSuffix = useFahrenheit ? " \u2109" : " \u2103"; // F or C
        builder.append(getValue(type));
        builder.append(unitSuffix);
        return builder.toString();
    }

    public long getMaxTemperature(final int type) {
        final SharedPreferences prefs = SettingsHelper.getPreferences(getContext());
        // The maximum, default 70, is treated as Celsius and converted like the value, so the
        // percent compares like units; 70 C becomes 158 F.
        final int tempMax = prefs.getInt("temp_max", 70);
        return Math
                .round(prefs.getBoolean("use_f", false) ? celsiusToFahrenheit(tempMax)
                        : tempMax);
    }

    @Override
    public int getPercent(final int type) {
        // Parses the rounded text from getValue, so the percent works from one decimal. Example:
        // 31.5 C against 70 gives 45; in Fahrenheit, 88.7 / 158 * 100 = 56.1, which is cut to 56.
        // Readings above the maximum give more than 100.
        return (int) ((Float.valueOf(getValue(type)) / getMaxTemperature(type)) * 100);
    }

    @Override
    public int getColor(final int type) {
        final Context context = getContext();
        final SharedPreferences prefs = SettingsHelper.getPreferences(context);
        final Resources res = context.getResources();
        int color = 0;
        if (type == 2) {
            final int defValue = ColorUtils.getColor(res,
                    R.color.default_temp_cpu_color);
            color = prefs.getInt("mon_temp_cpu_color", defValue);
        } else {
            final int defValue = ColorUtils.getColor(res,
                    R.color.default_temp_batt_color);
            color = prefs.getInt("mon_temp_batt_color", defValue);
        }
        // Transparency comes from trans_level, default 128, and is applied to whichever color was
        // picked above.
        final int alpha = SettingsHelper.getPreferences(context).getInt("trans_level", 128);
        return ColorUtils.applyAlpha(alpha, color);
    }

    @Override
    public void reset() {
        // Pairs with the one registration in the constructor; nothing registers the receiver
        // again, so battery updates stop after this.
        getContext().unregisterReceiver(receiver);
    }

    @Override
    public String getDetails() {
        return report.toString();
    }
}
