package ej.smart.battery.monitor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Collections;

import ej.smart.battery.monitor.app.bean.BatteryData;
import ej.smart.battery.monitor.app.util.BluetoothManager;
import ej.smart.battery.monitor.app.util.TransUtils;
import host.Host;

public class DashboardTest extends AppTest {
    private static final String REQUEST = BluetoothManager.GET_DATA_HEX;

    @Test
    public void pollingFillsTheDashboardAndDisconnectZeroesIt() {
        connect();
        int requests = Collections.frequency(battery.written, REQUEST);
        assertTrue(requests >= 1);
        Host.run(2500);
        assertTrue(Collections.frequency(battery.written, REQUEST) > requests);
        assertEquals("76%", text(main, R.id.soc));
        // The needle angle is soc × 288 − 145 degrees, so 76% gives 73.88° and 0% gives −145°
        // below.
        assertEquals(0.76f * 288 - 145, main.findViewById(R.id.dljt).getRotation(), 0.01f);
        assertEquals("52.34 V", text(main, R.id.voltage));
        assertEquals("100.00 Ah", text(main, R.id.capacity));
        assertEquals("12", text(main, R.id.tv_cycle));
        assertEquals("2h 15m", text(main, R.id.tv_time));
        assertEquals("+5.0 A", text(main, R.id.tv_current));
        assertEquals("+261.00 W", text(main, R.id.tv_power));
        assertEquals("25.0 °C", text(main, R.id.tv_temperature));

        battery.inCurrent = 0;
        battery.outCurrent = 3000;
        Host.run(2500);
        assertEquals("-3.0 A", text(main, R.id.tv_current));
        assertEquals("-261.00 W", text(main, R.id.tv_power));

        battery.dropLink();
        Host.run(100);
        assertEquals("0%", text(main, R.id.soc));
        assertEquals(-145f, main.findViewById(R.id.dljt).getRotation(), 0.01f);
        assertEquals("0.00 V", text(main, R.id.voltage));
        assertEquals("0.0 A", text(main, R.id.tv_current));
        assertEquals("0.0 °C", text(main, R.id.tv_temperature));
    }

    @Test
    public void parserRebuildsSplitFramesAndSkipsNoiseOtherCommandsAndOverlongFrames() {
        launch();
        BluetoothManager manager = BluetoothManager.getInstance();
        BatteryData data = manager.getBatteryData();
        byte[] frame = battery.dataFrame();

        // frame was taken at 76%, but the altered frames below carry 50%, so a soc still at 0
        // proves each of them was rejected.
        battery.soc = 50;
        byte[] other = battery.dataFrame();
        other[1] = (byte) 0xD1;
        manager.receiveData(other);
        assertEquals(0, data.getSoc());

        byte[] overlong = battery.dataFrame();
        // The test treats byte 3 as the declared length, so 0x2B makes it disagree with the bytes
        // actually received.
        overlong[3] = 0x2B;
        manager.receiveData(overlong);
        assertEquals(0, data.getSoc());

        // Stray bytes, including 0x77, come before the real frame, which then arrives in 13-byte
        // pieces; the parser must resync and reassemble it.
        manager.receiveData(new byte[]{0x01, 0x77, (byte) 0xAA});
        for (int i = 0; i < frame.length; i += 13) {
            manager.receiveData(java.util.Arrays.copyOfRange(frame, i, Math.min(frame.length, i + 13)));
        }
        assertEquals(76, data.getSoc());
        assertEquals(52.34f, data.getTotalVoltage(), 0.001f);
        assertEquals(25.0f, data.getTemperature(), 0.001f);
        assertEquals(135, data.getRemainTime());
        assertEquals(5, data.getFullProtectDelay());
        assertEquals(76.0f, data.getRemainCapacity(), 0.001f);
    }

    @Test
    public void sendFramesCarryChecksumAndEndByte() {
        // The second payload sums to 0x2AA, so its check is 0x10000 − 0x2AA = 0xFD56.
        assertEquals(REQUEST, TransUtils.bytes2hex(TransUtils.getSendData(new byte[]{(byte) 0xCB, (byte) 0xA5, (byte) 0xD0, 0})));
        assertEquals("CB5AD20400000FA0FD5677",
                TransUtils.bytes2hex(TransUtils.getSendData(new byte[]{(byte) 0xCB, 0x5A, (byte) 0xD2, 4, 0, 0, 0x0F, (byte) 0xA0})));
    }
}
