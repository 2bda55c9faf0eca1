// Stand-in for a notifications plug-in helper that SpikeUidtService calls before creating its
// channel; it takes and gives nothing, so it does nothing here.
package com.dexterous.flutterlocalnotifications;

public final class a_2 {
    public static void p() {
    }
}
