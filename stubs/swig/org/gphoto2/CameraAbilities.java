// Stand-in for the gphoto2 SWIG binding's CameraAbilities struct; the simulated camera needs none
// of its fields.
package swig.org.gphoto2;

public class CameraAbilities {
}
