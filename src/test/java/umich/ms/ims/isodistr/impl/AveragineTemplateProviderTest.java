/*
 * Checks templates at 1000 and 5000 Da, the range bounds, and that every template from 50 to 10000
 * Da has a peak after its largest.
 */
package umich.ms.ims.isodistr.impl;

import org.junit.Test;

import umich.ms.ims.isodistr.api.ISpectrumTemplate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class AveragineTemplateProviderTest {

    @Test
    public void envelopeMovesRightWithMass() {
        AveragineTemplateProvider provider = new AveragineTemplateProvider(50, 10000);

        ISpectrumTemplate t1k = provider.forMass(1000);
        assertEquals(0, t1k.indexOfLargestPeak());
        assertEquals(1.0, t1k.intensity(0), 1e-12);
        assertEquals(0.55, t1k.intensity(1), 0.05);
        // Below 13C's 1.00335 because the +1 peak's mean mass also averages in 15N, whose step is
        // smaller.
        assertEquals(1.0029, t1k.dmToNextPeak(0), 0.0005);

        ISpectrumTemplate t5k = provider.forMass(5000);
        int top = t5k.indexOfLargestPeak();
        assertTrue(top >= 2);
        assertEquals(1.0, t5k.intensity(top), 1e-12);
        // The mono peak lies top isotope steps below the largest, so dmTopToMono is about -top ×
        // 1.0029 Da.
        assertEquals(-top * 1.0029, t5k.dmTopToMono(), 0.005);
        assertEquals(t5k.dmTopToMono() / 2, t5k.dmToMono(top, 2), 1e-12);

        assertNull(provider.forMass(49));
        assertNull(provider.forMass(10001));
    }

    @Test
    public void everyTemplateHasAPeakAfterItsLargest() {
        AveragineTemplateProvider provider = new AveragineTemplateProvider(50, 10000);
        // Covers all 9951 masses, so dmToNextPeak(indexOfLargestPeak()) stays in range for every
        // template.
        for (int mass = 50; mass <= 10000; mass++) {
            ISpectrumTemplate t = provider.forMass(mass);
            assertTrue("at " + mass + " Da", t.indexOfLargestPeak() < t.length() - 1);
        }
    }
}
