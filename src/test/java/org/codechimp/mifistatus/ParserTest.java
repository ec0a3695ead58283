/*
 * Feeds small XML strings straight to the two parsers, without a router or activity, to pin down
 * how they choose between elements and how the traffic total is formatted.
 */
package org.codechimp.mifistatus;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParserTest {

    private static MiFiStatusXmlParser.MiFiStatus status(String xml) throws Exception {
        return new MiFiStatusXmlParser().parse(new ByteArrayInputStream(xml.getBytes(UTF_8)));
    }

    @Test
    public void signalIconWinsOverSignalStrengthAndUnknownElementsAreSkipped() throws Exception {
        // SignalIcon is chosen though SignalStrength comes later, the nested Unknown element is
        // skipped whole, and a missing WanIPAddress stays null.
        MiFiStatusXmlParser.MiFiStatus status = status("<response><SignalIcon>2</SignalIcon>"
                + "<Unknown><Nested>9</Nested></Unknown><SignalStrength>5</SignalStrength>"
                + "<BatteryLevel>4</BatteryLevel></response>");
        assertEquals(2, (int) status.signalStrength);
        assertEquals(4, (int) status.batteryLevel);
        assertNull(status.wanIPAddress);
        // Without SignalIcon the SignalStrength value is used.
        assertEquals(5, (int) status("<response><SignalStrength>5</SignalStrength></response>").signalStrength);
    }

    @Test
    public void totalTrafficIsInBinaryGigabytesTruncatedToTwoDecimals() throws Exception {
        // 1331352487 bytes are 1.2399 GiB
        MiFiTrafficXmlParser.MiFiTraffic traffic = new MiFiTrafficXmlParser().parse(new ByteArrayInputStream(
                "<response><TotalUpload>257610663</TotalUpload><TotalDownload>1073741824</TotalDownload></response>"
                        .getBytes(UTF_8)));
        // Truncated, not rounded: rounding would give 1.24GB.
        assertEquals("1.23GB", traffic.totalTrafficHumanReadable());
    }
}
