/*
 * Loads a track's waypoint file and tile map into shared static state. loadTrack reads two lists
 * of 16-bit little-endian points, each ended by -1. The first list becomes waypointXs/waypointZs
 * plus KartTable.headings and segmentLengths, and the second becomes world.checkpoints scaled by
 * 1024. loadTrackData fills FloorRenderer's map fields, ORs per-cell status bits into the map
 * bytes, and sets world.trackStart and trackEnd. Exceptions stop loading without rethrowing.
 */
import java.io.InputStream;

public class TrackLoader {
    
    KartTable world;
    byte defaultTile;
    static short[] waypointXs;
    static short[] waypointZs;


    /**
     * Values ORed into map bytes; 64 and -128 occupy bits 6 and 7, which FloorRenderer masks off
     * when picking a tile.
     */
    static final byte[] dockStatus = { 0, 64, 0 };
    static final byte[] cityStatus = { 0, 64, -128 };
    static final byte[] beachStatus = { 0, 64 };
    static final byte[] showdownStatus = { 0, 64, -128 };
    /**
     * Map base name per track, three tracks per environment, parallel to trackFiles and
     * statusTables.
     */
    static final String[] trackNames = { "dock", "dock", "dock", "beach", "beach", "beach", "city", "city", "city",
                                         "showdown" };
    static final String[] trackFiles = { "dock_track1.WAY", "dock_track2.WAY", "dock_track3.WAY", "beach_track1.WAY",
                                         "beach_track2.WAY", "beach_track3.WAY", "city_track1.WAY", "city_track2.WAY",
                                         "city_track3.WAY", "showdown_track1.WAY" };
    static final byte[][] statusTables = { dockStatus, dockStatus, dockStatus, beachStatus, beachStatus,
                                                 beachStatus, cityStatus, cityStatus, cityStatus, showdownStatus };
    
    TrackLoader(KartTable kartTable) {
        world = kartTable;
    }

    /**
     * Converts a stored waypoint to fixed point, keeping -1 as the terminator marker; 5 becomes
     * 5120.
     */
    int waypointX(int index) {
        short value = waypointXs[index];
        if (value == -1) {
            return -1;
        } else {
            return value * 1024;
        }
    }

    int waypointZ(int index) {
      short value = waypointZs[index];
      if (value == -1) {
          return -1;
      } else {
          return value * 1024;
      }
    }

    /**
     * Each x is a low byte then a high byte, and an x of -1 (0xFF 0xFF) ends the list without
     * reading a z. The terminator is stored and counted, so the arrays hold the points plus one -1
     * entry. The scratch arrays hold at most 256 entries per list.
     */
    void loadTrack(int track) {
        short[] xs = new short[256];
        short[] zs = new short[256];
        try {
            InputStream in = this.getClass().getResourceAsStream(trackFiles[track]);
            short count = 0;
            short value;
            do {
                int low = in.read();
                // Low byte first: bytes 0x34, 0x12 give 0x1234.
                value = (short)((in.read() << 8) + low);
                if (value != -1) {
                    xs[count] = value;
                    int lowZ = in.read();
                    zs[count] = (short)((in.read() << 8) + lowZ);
                } else {
                    xs[count] = -1;
                    zs[count] = -1;
                }
                count++;
            } while (value != -1);
            short countA = count;
            waypointXs = new short[count];
            waypointZs = new short[count];
            for (int idx = 0; idx < count; idx++) {
                waypointXs[idx] = xs[idx];
                waypointZs[idx] = zs[idx];
            }
            // Second list in the same format, reusing the scratch arrays; it becomes the
            // checkpoints.
            short countB = 0;
            short valueB;
            do {
                int low = in.read();
                valueB = (short)((in.read() << 8) + low);
                if (valueB != -1) {
                    xs[countB] = valueB;
                    int lowZ = in.read();
                    zs[countB] = (short)((in.read() << 8) + lowZ);
                    countB++;
                } else {
                    xs[countB] = -1;
                    zs[countB] = -1;
                    countB++;
                }
            } while (valueB != -1);
            in.close();
            world.checkpoints = new int[countB * 2];
            for (int idx = 0; idx < countB; idx++) {
                if (xs[idx] != -1) {
                    world.checkpoints[idx * 2] = xs[idx] * 1024;
                } else {
                    world.checkpoints[idx * 2] = -1;
                }
                if (zs[idx] != -1) {
                    world.checkpoints[idx * 2 + 1] = zs[idx] * 1024;
                } else {
                    world.checkpoints[idx * 2 + 1] = -1;
                }
            }
            // One heading per waypoint toward the next, with the last real point wrapping back to
            // point 0. The terminator slot gets -1, which the length loop uses to detect the wrap.
            KartTable.headings = new short[countA];
            KartTable.segmentLengths = new int[countA];
            for (int idx = 0; idx < countA - 1; idx++) {
                int next = idx + 1;
                if (waypointXs[next] == -1) {
                    next = 0;
                }
                short heading = (short)KartTable.angleOf(waypointXs[next] - waypointXs[idx], waypointZs[next] - waypointZs[idx]);
                KartTable.headings[idx] = heading;
            }
            KartTable.headings[countA - 1] = -1;
            for (int idx = 0; idx < countA - 1; idx++) {
                int next = idx + 1;
                if (KartTable.headings[next] == -1) {
                    next = 0;
                }
                int dx = (waypointX(idx) - waypointX(next)) / 1024;
                int dz = (waypointZ(idx) - waypointZ(next)) / 1024;
                // Squared length in whole units: (10,20) to (13,24) gives 9 + 16 = 25. The
                // terminator slot stays 0.
                KartTable.segmentLengths[idx] = dx * dx + dz * dz;
            }
        } catch (Exception exception) {}
    }

    /**
     * Map file: a width byte, a height byte, a default tile byte, then one byte per cell, row
     * after row.
     */
    public void loadTrackData(int track) {
        try {
            InputStream in = this.getClass().getResourceAsStream(trackNames[track] + ".bin");
            int width = in.read();
            int height = in.read();
            defaultTile = (byte)in.read();
            FloorRenderer.mapData = new byte[width * height];
            int cellIndex = 0;
            int cell;
            while ((cell = in.read()) != -1) {
                FloorRenderer.mapData[cellIndex++] = (byte)cell;
            }
            in.close();
            FloorRenderer.defaultTile = defaultTile;
            FloorRenderer.mapWidth = width;
            FloorRenderer.mapHeight = height;
            // Status file: start and end values, one skipped byte, then one flag per map cell that
            // indexes this track's status table.
            InputStream status = this.getClass().getResourceAsStream(trackNames[track] + "_status.bin");
            int trackStart = status.read();
            int trackEnd = status.read();
            status.read(); // third value ignored
            int idx = 0;
            int flag;
            while ((flag = status.read()) != -1) {
                // A flag must be below the table length: 2 for beach tracks, 3 for the others.
                FloorRenderer.mapData[idx] = (byte)(FloorRenderer.mapData[idx] | statusTables[track][flag]);
                idx++;
            }
            status.close();
            world.trackStart = trackStart;
            world.trackEnd = trackEnd;
        } catch (Exception exception) {}
    }
}
