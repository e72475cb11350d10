package com.valnenia.gamecore.scene;

import com.valnenia.gamecore.raster.Rasterizer3D;

/** A free-orbit 3D camera for the world-space view.
 *
 *  +Y is world height; the ground plane is (X, Z), with focusY holding the
 *  focus point's Z coordinate and focusZ its height. The eye orbits the focus
 *  point with radius `zoom` and a pitch above the horizon, projecting world
 *  space onto the 2D viewport via the engine's trig tables and the
 *  Rasterizer3D view origin.
 */
public final class Camera {
    /** 11-bit angle: 0..2047 covers a full circle. */
    public int yaw = 0;
    /** Pitch in the same 11-bit scale; smaller = more top-down. */
    public int pitch = 256;
    /** Eye-to-focus distance in world units. */
    public int zoom = 600;

    public int focusX;
    public int focusY;
    public int focusZ = 0;

    public void followPlayer(int tileX, int tileY, int heightFocus) {
        // Tile centre in world units: 128 units per tile plus half a tile, so tile 3 maps to
        // 3*128+64 = 448.
        this.focusX = tileX * 128 + 64;
        this.focusY = tileY * 128 + 64;
        this.focusZ = heightFocus;
    }

    public void rotate(int dYaw) {
        // Masking with 0x7FF wraps into 0..2047 for any sign, so -1 becomes 2047 and 2048 becomes
        // 0.
        yaw = (yaw + dYaw) & 0x7FF;
    }

    public void adjustPitch(int delta) {
        // Pitch is held to 128..400 so the eye stays between fairly top-down and fairly flat.
        pitch += delta;
        if (pitch < 128) pitch = 128;
        if (pitch > 400) pitch = 400;
    }

    public void adjustZoom(int delta) {
        // Zoom is held to 280..1400; projectIso's divide by zoom/100 depends on this lower bound
        // to stay above zero.
        zoom += delta;
        if (zoom < 280) zoom = 280;
        if (zoom > 1400) zoom = 1400;
    }

    // Scratch for project() — saves an allocation per call. Not re-entrant.
    private final int[] scratch = new int[2];

    /** Project a world (x, y, z) — y is UP — into 2D viewport coordinates.
     *  Returns false if the point is behind the camera or outside the view
     *  cone; otherwise outXY[0]/[1] receive the projected screen pixel. */
    public boolean project(int wx, int wy, int wz, int[] outXY) {
        final int[] SIN = Rasterizer3D.SINE;
        final int[] COS = Rasterizer3D.COSINE;
        // Angles are masked again here because yaw and pitch are public fields and may be set
        // directly.
        int sinY = SIN[yaw & 0x7FF];
        int cosY = COS[yaw & 0x7FF];
        int sinP = SIN[pitch & 0x7FF];
        int cosP = COS[pitch & 0x7FF];

        // Eye offset from focus, in two foreshortened components: horizontal
        // (world-XZ plane) and vertical (world Y), driven by zoom × pitch.
        // The 80 floors keep the eye from collapsing onto the focus point.
        int horiz = (int) ((long) cosP * zoom >> 16);
        if (horiz < 80) horiz = 80;
        int vert = (int) ((long) sinP * zoom >> 16);
        if (vert < 80) vert = 80;

        // The eye sits on the focus's side given by yaw, at (-sin, cos) so that the view rotation
        // below, driven by the same sin/cos pair, turns the focus straight ahead of it.
        int camX = focusX - (int) ((long) sinY * horiz >> 16);
        // focusY holds the ground Z coordinate, so it pairs with camZ, not camY.
        int camZ = focusY + (int) ((long) cosY * horiz >> 16);
        // focusZ holds the height, so the vertical offset is added to it.
        int camY = focusZ + vert;

        // World delta from camera to point.
        int dx = wx - camX;
        int dy = wy - camY;
        int dz = wz - camZ;

        // Yaw rotation around the world Y axis (camera's view plane).
        int vx = (int) ((long) dx * cosY + (long) dz * sinY >> 16);
        int vz = (int) ((long) dz * cosY - (long) dx * sinY >> 16);
        // Flipping makes points in front of the eye have positive depth, which the vd test below
        // relies on.
        vz = -vz;  // depth axis points INTO the screen

        // Pitch rotation around the world X axis (camera's up/down tilt).
        int vy = (int) ((long) dy * cosP + (long) vz * sinP >> 16);
        // vd is the depth after pitch; it is written to scratch and returned by lastDepth().
        int vd = (int) (-(long) dy * sinP + (long) vz * cosP >> 16);

        // Points nearer than 50 units are rejected, which keeps the divide below well away from
        // zero.
        if (vd < 50) return false;

        // Reject points outside the view cone before the divide, so the
        // shifted coordinates below stay within a sane range.
        if (Math.abs(vx) > vd * 4 || Math.abs(vy) > vd * 4) return false;

        // Perspective divide scaled by 512; a point with vx = vd lands 512 pixels right of the
        // view origin. Screen y grows downward, so vy (up) is subtracted.
        outXY[0] = Rasterizer3D.originViewX + (vx << 9) / vd;
        outXY[1] = Rasterizer3D.originViewY - (vy << 9) / vd;
        // Only successful projections update the depth; a rejected point leaves the previous value
        // unless projectIso runs.
        scratch[0] = vd; // last-call depth, for painter's-algo callers
        return true;
    }

    /** The depth (camera-space distance) of the most-recent projection.
     *  Used by sorted-mesh rendering to paint far-to-near. */
    public int lastDepth() { return scratch[0]; }

    /** Isometric projection: pure integer rotation around the world Y axis,
     *  then `zoom` controls the iso scale. Used as a fallback for `project`.
     *  Sets the last depth to a fixed 500. */
    public void projectIso(int wx, int wy, int wz, int[] outXY) {
        final int[] SIN = Rasterizer3D.SINE;
        final int[] COS = Rasterizer3D.COSINE;
        int sy = SIN[yaw & 0x7FF];
        int cy = COS[yaw & 0x7FF];
        // Same yaw rotation as project(), taken about the focus point instead of the eye.
        int rx = (int) ((long) (wx - focusX) * cy + (long) (wz - focusY) * sy >> 16);
        int rz = (int) ((long) (wz - focusY) * cy - (long) (wx - focusX) * sy >> 16);
        int relY = wy - focusZ;
        // Scale shrinks as zoom grows: zoom 600 gives 900/6 = 150, zoom 1400 gives 900/14 = 64;
        // the floor of 8 and max(1, …) guard small values.
        int sc = Math.max(8, 900 / Math.max(1, zoom / 100));
        outXY[0] = Rasterizer3D.originViewX + ((rx - rz) * sc) / 128;
        // Rotated x+z goes down the screen at half the horizontal rate, height raises the point,
        // and a fixed 40-pixel lift is applied.
        outXY[1] = Rasterizer3D.originViewY + ((rx + rz) * sc) / 256 - (relY * sc) / 128 - 40;
        // A constant depth means iso-fallback vertices all sort as equal in the painter's order.
        scratch[0] = 500;
    }

    /** Project, falling back to the iso mapping if perspective rejects the
     *  point. Always writes a usable pixel. */
    public void projectSafe(int wx, int wy, int wz, int[] outXY) {
        // projectSafe always fills outXY, and lastDepth() afterwards is either the real depth or
        // 500.
        if (!project(wx, wy, wz, outXY)) {
            projectIso(wx, wy, wz, outXY);
        }
    }
}
