// Stand-in for the gphoto2 SWIG binding's GPPortInfo struct; the simulated camera needs none of
// its fields (no network is used).
package swig.org.gphoto2;

public class GPPortInfo {
}
