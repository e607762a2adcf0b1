/*
 * Checks the plain unit, angle, epoch and time-formatting helpers in Utils using values that can
 * be worked out by hand.
 */
package com.dorsavia.watchface.common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Calendar;

public class UtilsTest {
    @Test
    public void conversions() {
        // (212 - 32) * 5 / 9 = 100; -40 is the point where both scales agree.
        assertEquals(100f, Utils.fahrenheitToCelsius(212f), 1e-4f);
        assertEquals(-40f, Utils.fahrenheitToCelsius(-40f), 1e-4f);
        // 100 mph * 1.609344 = 160.9344 kph.
        assertEquals(160.9344f, Utils.mphToKph(100f), 1e-3f);
        assertEquals(1500000000000L, Utils.epochToMillis(1500000000L));
        assertEquals((float) Math.PI, Utils.degreesToRadians(180f), 1e-6f);
        assertEquals(90f, Utils.radiansToDegrees((float) Math.PI / 2), 1e-4f);
    }

    @Test
    public void timeText() {
        Calendar calendar = Calendar.getInstance();
        // Built in the default time zone, which is also the zone SimpleDateFormat uses, so 13:05
        // formats as 13:05 on any machine.
        calendar.set(2026, Calendar.JUNE, 21, 13, 5);
        // The 12-hour "h:mm" pattern turns hour 13 into 1 with no leading zero.
        assertEquals("1:05", Utils.toTimeText(calendar.getTimeInMillis(), false));
        assertEquals("13:05", Utils.toTimeText(calendar.getTimeInMillis(), true));
        // %02d pads 7 to "07" and leaves two-digit numbers as they are.
        assertEquals("07", Utils.formatTwoDigitNum(7));
        assertEquals("42", Utils.formatTwoDigitNum(42));
    }
}
