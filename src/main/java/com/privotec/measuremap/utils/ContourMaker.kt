/*
 * Turns a rectangular latitude/longitude grid of elevations into contour lines. The elevations are
 * either passed in or fetched from the Google Elevation API for an evenly spaced grid, then placed
 * row by row into a 2D array. calculateContour picks the contour levels and runs Conrec once per
 * level to trace segments in grid coordinates, and ContourBuilder joins those segments into
 * polylines. Each polyline is mapped back to LatLng as a ContourPath and also drawn into an SVG
 * string, and joinPaths may then merge the paths end to end. Callers read the output from result,
 * svgString, levels and name, which calculateContour sets as it runs.
 */
package com.privotec.measuremap.utils

import android.graphics.Color
import android.location.Geocoder
import com.privotec.measuremap.extensions.map.equalsPoint
import com.privotec.measuremap.framework.generic.BackgroundWork
import com.privotec.measuremap.main.App
import com.privotec.measuremap.model.ContourPoint
import com.privotec.measuremap.model.toContourPoint
import com.google.android.gms.maps.model.LatLng
import com.google.maps.ElevationApi
import com.google.maps.android.PolyUtil
import com.google.maps.android.SphericalUtil
import com.google.maps.model.EncodedPolyline
import org.jetbrains.anko.dip
import java.util.Locale

/**
 * opt holds the bounding box, grid size, level settings and SVG options. elevationPoints, when
 * given and non-empty, is used instead of fetching, and it is read row by row with pointsWE points
 * per row.
 */
class ContourMaker(private val opt: ContourOptions, private var elevationPoints: List<ContourPoint>? = null) {

    /**
     * Set at the end of a calculation to the paths, joined or not; it stays null when no elevation
     * data was available.
     */
    var result: List<ContourPath>? = null
        private set
    /**
     * Complete SVG document from the last calculation; it is only assigned when elevation data was
     * present.
     */
    var svgString: String? = null
        private set
    private val app = App.instance
    /**
     * Replaced by the locality, or else the country, of the south-west corner when fetchData can
     * reverse-geocode it.
     */
    var name = "Contour Lines"
        private set
    /**
     * Holds one Level per contour level of the last calculation, in level order, carrying the
     * color used for its lines.
     */
    var levels: List<Level> = ArrayList()

    /**
     * levelVal is read according to levelMode: its first entry is the number of levels in auto
     * mode or the spacing in interval mode, and the whole array is the level list in custom mode.
     * pointsNS and pointsWE are the grid's rows and columns, and svgWidth and svgHeight size the
     * plot.
     */
    data class ContourOptions(var minLat: Double, var maxLat: Double, var minLng: Double, var maxLng: Double,
                              var pointsNS: Int, var pointsWE: Int, var levelMode: Int, var levelVal: DoubleArray,
                              var isJoinPaths: Boolean = true, var plotLines: Boolean = true,
                              var plotCircles: Boolean = false, var plotElevation: Boolean = false,
                              var svgWidth: Int = 500, var svgHeight: Int = 500)

    /**
     * Hands calculateContour to BackgroundWork.run as the work and the callback as its completion
     * step; the callback receives this maker so it can read result, svgString, levels and name.
     */
    fun calculateContourAsync(callback: (ContourMaker) -> Unit) {
        BackgroundWork.run({ calculateContour() }, { callback(this) })
    }

    private fun calculateContour(): List<ContourPath>? {
        // Data is fetched only when none was supplied, and the fetched list is kept so a later
        // call reuses it instead of querying again.
        if (elevationPoints == null || elevationPoints!!.isEmpty()) {
            elevationPoints = fetchData()
        }
        // If fetching failed, the field is still null and the overload returns null without
        // touching result or svgString.
        return calculateContour(elevationPoints)
    }

    private fun calculateContour(elevationPoints: List<ContourPoint>?): List<ContourPath>? {
        // Empty or missing input returns null and leaves result, svgString and levels from any
        // earlier run in place.
        if (elevationPoints == null || elevationPoints.isEmpty()) return null

        // These ranges scale normalised grid positions back into degrees further down.
        val rangeX = opt.maxLng - opt.minLng
        val rangeY = opt.maxLat - opt.minLat

        // Grid coordinates constructor
        var xCnt = 0
        var yCnt = 0
        // The outer dimension is size / pointsWE and the inner is size / pointsNS, so a full grid
        // of pointsNS × pointsWE values gives pointsNS rows of pointsWE points. For example, 20
        // values with pointsWE 5 and pointsNS 4 give a 4 × 5 array. The loop below overwrites
        // every placeholder.
        val points = Array(elevationPoints.size / opt.pointsWE) {
            Array(elevationPoints.size / opt.pointsNS) {
                ContourPoint()
            }
        }

        // min starts at MAX_VALUE and max at -MAX_VALUE so that the first elevation sets both.
        var min = Double.MAX_VALUE
        var max = -Double.MAX_VALUE
        for (cp in elevationPoints) {
            if (cp.elevation < min) min = cp.elevation
            if (cp.elevation > max) max = cp.elevation
            // Fills the array row by row: yCnt walks the columns and wraps to the next row after
            // pointsWE values, matching the order in which fetchData builds its request.
            points[xCnt][yCnt] = cp
            yCnt++
            if (yCnt == opt.pointsWE) {
                xCnt++
                yCnt = 0
            }
        }

        // Generate contour
        var cDis = max - min
        var lNbr = 0
        var iNbr = 0
        var cLevl: DoubleArray? = null

        // Auto mode places levelVal[0] levels that split the range into levelVal[0] + 1 equal
        // bands, leaving out min and max themselves. For example, min 100, max 200 and levelVal[0]
        // 4 give lNbr 5, cDis 20 and levels 120, 140, 160, 180.
        if (opt.levelMode == LEVEL_MODE_AUTO) {
            lNbr = opt.levelVal[0].toInt() + 1
            iNbr = lNbr - 1
            cLevl = DoubleArray(iNbr)
            cDis /= lNbr.toDouble()
            for (i in 1 until lNbr) {
                cLevl[i - 1] = i * cDis + min
            }
        } else if (opt.levelMode == LEVEL_MODE_CUSTOM) {
            // Custom levels are used as given. Conrec skips any cell whose range does not contain
            // the level, so a level outside the data simply produces no paths.
            cLevl = opt.levelVal
        } else if (opt.levelMode == LEVEL_MODE_INTERVAL) {
            // Interval mode uses levelVal[0] as the spacing, counts floor((max - min) / spacing)
            // levels and starts at min itself. For example, min 100, max 195 and spacing 20 give
            // 95 / 20 truncated to 4, so the levels are 100, 120, 140, 160.
            cDis = opt.levelVal[0]
            lNbr = ((max - min) / cDis).toInt()
            iNbr = lNbr
            cLevl = DoubleArray(iNbr)
            for (i in 0 until iNbr) {
                cLevl[i] = i * cDis + min
            }
        }

        // xCount is the number of rows and yCount the number of columns. nCol and nRow are the
        // last row and column index; they are passed to Conrec as its upper bounds and used to
        // normalise grid positions to 0..1. Any other levelMode leaves cLevl null, so no paths are
        // made and the SVG holds only the frame.
        val xCount = points.size
        val yCount = points[0].size
        val nCol = xCount - 1
        val nRow = yCount - 1

        // Create a gridded system x vs y
        val x = (1..xCount).toList().toIntArray()
        // Grid coordinates are 1-based, so Conrec returns positions in 1..xCount and 1..yCount,
        // and the code below subtracts 1 before scaling.
        val y = (1..yCount).toList().toIntArray()

        // NODE SVG BUILDER
        var pStr = ""
        var contourObject: ContourPath
        var kr: String
        var pointStr: String
        // Stroke width for the SVG lines and the frame: 2 dp converted to pixels by Anko's dip.
        val svgNodeStroke = app.dip(2f)
        var contourLevels: MutableList<Level> = ArrayList()
        var xi: Double
        var yi: Double
        // Collects every traced polyline across all levels, before any joining.
        val path1 = ArrayList<ContourPath>()
        if (cLevl != null) {
            for (k in cLevl.indices) {
                // Colors are interpolated between the first and last level. For example, with
                // levels 120 to 180, level 150 maps to position 511 of 1023 and comes out pure
                // green. A single level gives black because both bounds are equal.
                val conLayerCol = value2RGB(cLevl[k], cLevl[0], cLevl[cLevl.size - 1])
                kr = "#" + Utils.getHexFromColor(conLayerCol)

                // Contouring calcs
                val conrec1 = Conrec()
                // A fresh Conrec is created per level and called with a single level, so every
                // path it returns belongs to cLevl[k]; the bounds 0..nCol and 0..nRow cover the
                // whole grid.
                conrec1.contour(points, 0, nCol, 0, nRow, x, y, 1, doubleArrayOf(cLevl[k]))
                val result1 = conrec1.contourList()
                var j = 0
                val nContours = result1.size

                while (j < nContours) {
                    // group contour
                    contourObject = ContourPath(conLayerCol, cLevl[k])

                    // Elevation polyLines
                    val nPnts = result1[j].points.size
                    pointStr = ""

                    for (i in 0 until nPnts) {
                        val p = result1[j].getPoint(i)
                        // The grid column maps to SVG x and the grid row to SVG y. For example,
                        // with 5 columns (nRow 4) and svgWidth 500, column 3 gives 500 × 2 / 4 =
                        // 250. SVG y grows downward, so higher latitudes are drawn lower.
                        xi = opt.svgWidth * ((p.y - 1) / nRow)
                        yi = opt.svgHeight * ((p.x - 1) / nCol)
                        if (opt.plotCircles)
                            pStr += "<circle cx=\"$xi\" cy=\"$yi\" r=\"2\" style=\"fill:$kr;\" />"
                        pointStr += xi.toString() + "," + yi + " "

                        // The same normalised positions are mapped back to degrees: the row
                        // fraction scales the latitude range and the column fraction scales the
                        // longitude range.
                        val lat = opt.minLat + ((p.x - 1) / nCol) * rangeY
                        val lng = opt.minLng + ((p.y - 1) / nRow) * rangeX
                        contourObject.addPoint(LatLng(lat, lng))
                    }
                    // The polyline goes into the SVG only when plotLines is set; the LatLng path
                    // is recorded either way.
                    if(opt.plotLines) {
                        pStr += "<polyline fill=\"none\" stroke=\"$kr\" stroke-width=\"$svgNodeStroke\" points=\"$pointStr\" />"
                    }
                    path1.add(contourObject)
                    j++
                }
                // One Level is added per requested level, even when that level produced no paths.
                contourLevels.add(Level(k, cLevl[k], conLayerCol))
            }
        }
        levels = contourLevels
        // The frame is appended last so it is drawn over the contours.
        pStr += "<rect x=\"0\" y=\"0\" width=\"${opt.svgWidth}\" height=\"${opt.svgHeight}\" fill=\"none\" stroke=\"black\" stroke-width=\"$svgNodeStroke\"/>"
        svgString = "<svg id=\"contourPlot\" width=\"${opt.svgWidth}px\" height=\"${opt.svgHeight}px\" version=\"1.1\" xmlns=\"http://www.w3.org/2000/svg\">$pStr</svg>"

        // Both branches store and return the same list, so result and the return value agree.
        return if (opt.isJoinPaths) joinPaths(path1).also { result = it }
        else path1.also { result = it }
    }

    /**
     * Polyline in grid coordinates as produced by Conrec; k is the index of its level in the z
     * array passed to contour.
     */
    data class Path(var level: Double = 0.0, var k: Int = 0) {
        var points: MutableList<Point> = ArrayList()

        fun addPoint(p: Point) {
            points.add(p)
        }

        fun getPoint(index: Int): Point {
            return points[index]
        }
    }

    /**
     * Contour polyline in LatLng, with the color and level it was drawn with. It has no equals
     * override, so == between two paths compares identity, which joinPaths relies on to skip
     * pairing a path with itself.
     */
    class ContourPath(val color: Int, val level: Double)  {
        val points: MutableList<LatLng> = ArrayList()

        fun addPoint(p: LatLng) {
            points.add(p)
        }

        fun addPath(path: ContourPath) {
            points.addAll(path.points)
        }

        /**
         * Inserts the other path's points before position index.
         */
        fun addPath(path: ContourPath, index: Int) {
            points.addAll(index, path.points)
        }

        /**
         * getFirst and getLast return null for an empty path, which lets joinPaths skip paths it
         * has cleared.
         */
        fun getFirst(): LatLng? {
            return if (points.isEmpty()) null else points[0]
        }

        fun getLast(): LatLng? {
            return if (points.isEmpty()) null else points[points.size-1]
        }
        /**
         * Returns null only for an empty path; an index outside a non-empty list still throws.
         */
        fun getPoint(index: Int): LatLng? {
            return if (points.isEmpty()) null else points[index]
        }
        fun hasPoints(): Boolean {
            return points.size > 0
        }

        /**
         * The copy gets its own point list, so adding to or clearing it leaves this path
         * unchanged.
         */
        fun duplicate(): ContourPath {
            val path = ContourPath(color, level)
            path.addPath(this)
            return path
        }

        fun reverse() {
            points.reverse()
        }

        fun clear() {
            points.clear()
        }

        /**
         * True when both the first points and the last points match according to equalsPoint, so a
         * reversed copy does not count.
         */
        fun equals2(path2: ContourPath): Boolean = equalsPoint(this.getFirst(), path2.getFirst()) && equalsPoint(this.getLast(), path2.getLast())
    }
    /**
     * level is the index of the contour level, and averageElevation holds the contour level value
     * itself.
     */
    class Level(val level: Int, val averageElevation: Double, val color: Int) {
        fun getColorHex(): String  = "#" + Utils.getHexFromColor(this.color)
    }

    /**
     * Traces contour lines of equal elevation over a grid of points.
     */
    class Conrec {
        /**
         * Relative heights, signs and coordinates of the current cell's centre (index 0) and four
         * corners (1 to 4). contour replaces these with fresh arrays on each call, and xsect and
         * ysect read them.
         */
        private var h: DoubleArray? = DoubleArray(5)
        private var sh: IntArray? = IntArray(5)
        private var xh: DoubleArray? = DoubleArray(5)
        private var yh: DoubleArray? = DoubleArray(5)
        /**
         * Segment builders keyed by level index. They are cleared at the start of each contour
         * call, so contourList reflects only the latest call.
         */
        private var contours: HashMap<Int, ContourBuilder>? = HashMap()

        /**
         * The contour method connects the points of equal value of the
         * parameter z(x,y) to create a contour line for that parameter.
         *
         * @param d the matrix of data to contour
         * @param ilb the minimum row index that you want the data examined for contouring
         * @param iub the maximum row index that you want the data examined.
         * @param jlb the minimum column index that you want the data examined.
         * @param jub the maximum column index that you want examined
         * @param x the x values for the rows of the matrix.
         * @param y the y values for the columns of the matrix.
         * @param nc the number of contours in the levels array
         * @param z an array dimensioned nc that contains the contour levels.
         */
        fun contour(d: Array<Array<ContourPoint>>, ilb: Int, iub: Int, jlb: Int, jub: Int, x: IntArray, y: IntArray, nc: Int, z: DoubleArray) {
            // Case table indexed by the signs of a triangle's three vertices, each shifted from
            // -1..1 to 0..2; the entry picks which segment, if any, to draw.
            val castab = arrayOf(
                    // Contouring case list
                    arrayOf(intArrayOf(0, 0, 8), intArrayOf(0, 2, 5), intArrayOf(7, 6, 9)),
                    arrayOf(intArrayOf(0, 3, 4), intArrayOf(1, 3, 1), intArrayOf(4, 3, 0)),
                    arrayOf(intArrayOf(9, 6, 7), intArrayOf(5, 2, 0), intArrayOf(8, 0, 0))
            )
            // Corner offsets: corner n (1 to 4) sits at row i + im[n-1] and column j + jm[n-1],
            // which gives (i,j), (i+1,j), (i+1,j+1) and (i,j+1).
            val im = intArrayOf(0, 1, 1, 0)
            val jm = intArrayOf(0, 0, 1, 1)

            val h = DoubleArray(5)
            val sh = IntArray(5)
            val xh = DoubleArray(5)
            val yh = DoubleArray(5)

            this.h = h
            this.sh = sh
            this.xh = xh
            this.yh = yh

            //Clear the contour list
            contours?.clear()

            var x1 = 0.0
            var y1 = 0.0
            var x2 = 0.0
            var y2 = 0.0

            // m1, m2 and m3 are the vertices of the current triangle
            var m1: Int
            var m2: Int
            var m3: Int

            var case_value: Int

            // Columns are visited from high to low and rows from low to high. i stops at iub - 1
            // and j at jub - 1 because each cell also reads i + 1 and j + 1.
            for (j in jub - 1 downTo jlb) {
                for (i in ilb until iub) {
                    val min = Math.min(d[i][j].elevation, Math.min(d[i][j + 1].elevation, Math.min(d[i + 1][j].elevation, d[i + 1][j + 1].elevation)))
                    val max = Math.max(d[i][j].elevation, Math.max(d[i][j + 1].elevation, Math.max(d[i + 1][j].elevation, d[i + 1][j + 1].elevation)))
                    // The indexing of im and jm should be noted as it has to start from zero
                    if (max >= z[0] && min <= z[nc - 1]) {
                        for (k in 0 until nc) {
                            if (z[k] < min || z[k] > max) continue

                            // Relative heights of the corners (1..4) and of the centre (0)
                            for (k1 in 4 downTo 0) {
                                if (k1 > 0) {
                                    h[k1] = d[i + im[k1 - 1]][j + jm[k1 - 1]].elevation - z[k]
                                    xh[k1] = x[i + im[k1 - 1]].toDouble()
                                    yh[k1] = y[j + jm[k1 - 1]].toDouble()
                                } else {
                                    h[0] = (h[1] + h[2] + h[3] + h[4]) * 0.25
                                    xh[0] = (x[i] + x[i + 1]) * 0.5
                                    yh[0] = (y[j] + y[j + 1]) * 0.5
                                }

                                if (h[k1] > 0.0)
                                    sh[k1] = 1
                                else if (h[k1] < 0.0)
                                    sh[k1] = -1
                                else
                                    sh[k1] = 0
                            }// end for k1

                            //Note: at this stage the relative heights of the corners and the
                            //centre are in the h array, and the corresponding coordinates are
                            //in the xh and yh arrays. The centre of the box is indexed by array
                            //element 0 and the 4 corners by 1 to 4 as shown below.
                            //Each triangle is then indexed by the parameter m, and the 3
                            //vertices of each triangle are indexed by parameters m1,m2,and m3.
                            //It is assumed that the centre of the box is always vertex 2
                            //though this is important only when all 3 vertices lie exactly on
                            //the same contour level, in which case only the side of the box
                            //is drawn.
                            //
                            //
                            //      vertex 4 +-------------------+ vertex 3
                            //               | \               / |
                            //               |   \    m=3    /   |
                            //               |     \       /     |
                            //               |       \   /       |
                            //               |  m=4    X    m=2  |       the centre is vertex 0
                            //               |       /   \       |
                            //               |     /       \     |
                            //               |   /    m=1    \   |
                            //               | /               \ |
                            //      vertex 1 +-------------------+ vertex 2
                            //
                            //
                            //
                            //               Scan each triangle in the box
                            //
                            for (m in 1..4) {
                                // Triangle m uses corner m, the centre and the next corner,
                                // wrapping from 4 back to 1.
                                m1 = m
                                m2 = 0
                                m3 = if (m != 4) m + 1 else 1
                                // Each sign is shifted up by one to index the table; an entry of 0
                                // means the level does not cross this triangle.
                                case_value = castab[sh[m1] + 1][sh[m2] + 1][sh[m3] + 1]

                                if (case_value == 0)
                                    continue

                                when (case_value) {

                                //Case 1 - Line between vertices 1 and 2
                                    1 -> {
                                        x1 = xh[m1]
                                        y1 = yh[m1]
                                        x2 = xh[m2]
                                        y2 = yh[m2]
                                    }

                                 //Case 2 - Line between vertices 2 and 3
                                    2 -> {
                                        x1 = xh[m2]
                                        y1 = yh[m2]
                                        x2 = xh[m3]
                                        y2 = yh[m3]
                                    }

                                //Case 3 - Line between vertices 3 and 1
                                    3 -> {
                                        x1 = xh[m3]
                                        y1 = yh[m3]
                                        x2 = xh[m1]
                                        y2 = yh[m1]
                                    }

                                //Case 4 - Line between vertex 1 and side 2-3
                                    4 -> {
                                        x1 = xh[m1]
                                        y1 = yh[m1]
                                        x2 = xsect(m2, m3)
                                        y2 = ysect(m2, m3)
                                    }

                                //Case 5 - Line between vertex 2 and side 3-1
                                    5 -> {
                                        x1 = xh[m2]
                                        y1 = yh[m2]
                                        x2 = xsect(m3, m1)
                                        y2 = ysect(m3, m1)
                                    }
                                //Case 6 - Line between vertex 3 and side 1-2
                                    6 -> {
                                        x1 = xh[m3]
                                        y1 = yh[m3]
                                        x2 = xsect(m1, m2)
                                        y2 = ysect(m1, m2)
                                    }

                                //Case 7 - Line between sides 1-2 and 2-3
                                    7 -> {
                                        x1 = xsect(m1, m2)
                                        y1 = ysect(m1, m2)
                                        x2 = xsect(m2, m3)
                                        y2 = ysect(m2, m3)
                                    }

                                    //Case 8 - Line between sides 2-3 and 3-1
                                    8 -> {
                                        x1 = xsect(m2, m3)
                                        y1 = ysect(m2, m3)
                                        x2 = xsect(m3, m1)
                                        y2 = ysect(m3, m1)
                                    }

                                    //Case 9 - Line between sides 3-1 and 1-2
                                    9 -> {
                                        x1 = xsect(m3, m1)
                                        y1 = ysect(m3, m1)
                                        x2 = xsect(m1, m2)
                                        y2 = ysect(m1, m2)
                                    }
                                }// end switch

                                // Every triangle segment for this level goes to the builder for
                                // index k, which joins the segments into polylines.
                                drawContour(x1, y1, x2, y2, z[k], k)
                            } // end m loop
                        } // end k - contour loop
                    } // end if
                } // end i - x loop
            }// end j - y loop
        } //end of contour

        /**
         * draw_contour is an internal method that actually stores each individual contour line.
         */
        private fun drawContour(startX: Double, startY: Double, endX: Double, endY: Double, z: Double, k: Int) {
            val contours = this.contours ?: return
            // The builder for a level is created on first use.
            var cb: ContourBuilder? = contours[k]
            if (cb == null) {
                cb = ContourBuilder(z)
                contours[k] = cb
            }
            cb.addSegment(Point(startX, startY), Point(endX, endY))

        }

        /**
         * contourList returns the 2D contouring data
         */
        fun contourList(): ArrayList<Path> {
            val temp = ArrayList<Path>()
            val contours = this.contours ?: return temp

            // Each builder's list s holds its polylines. Each polyline is walked from its head
            // along next, and its points are copied into a Path tagged with the level and its
            // index.
            val keys = contours.keys
            for (key in keys) {
                val builder = contours[key] ?: continue
                var elem = builder.s
                val h = builder.level
                while (elem != null) {
                    var linked: Data? = elem.head
                    val path = Path()
                    path.level = h
                    path.k = key
                    while (linked != null && linked.p != null) {
                        val p = linked.p
                        if (p != null) {
                            path.addPoint(p)
                            linked = linked.next

                        }
                    }
                    elem = elem.next
                    temp.add(path)
                }

            }
            // Sorted by level index so that lower-index levels come first; with a single level per
            // call, every k is 0.
            temp.sortWith(Comparator { path1, path2 -> path1.k - path2.k })
            return temp
        }

        /**
         * Interpolates the x where the height crosses zero along the edge from vertex p1 to p2.
         * For example, h -2 at x 1 and h 6 at x 2 give (6·1 − (−2)·2) / 8 = 1.25, a quarter of the
         * way along.
         */
        private fun xsect(p1: Int, p2: Int): Double {
            val h = this.h ?: return 0.0
            val xh = this.xh ?: return 0.0
            return (h[p2] * xh[p1] - h[p1] * xh[p2]) / (h[p2] - h[p1])
        }

        /**
         * Same linear interpolation as xsect, applied to the y coordinates.
         */
        private fun ysect(p1: Int, p2: Int): Double {
            val h = this.h ?: return 0.0
            val yh = this.yh ?: return 0.0
            return (h[p2] * yh[p1] - h[p1] * yh[p2]) / (h[p2] - h[p1])
        }
    }

    // Linked List
    data class Data(
            var head: Data? = null,
            var tail: Data? = null,
            var next: Data? = null,
            var prev: Data? = null,
            var p: Point? = null,
            var closed: Boolean = false
    )

    // Contour attribute class
    private class ContourBuilder(val level: Double) {

        /**
         * Number of polylines currently in s: it goes up for each new one and down when one is
         * merged away; closing a polyline leaves it unchanged.
         */
        internal var count: Int = 0
        /**
         * First entry of the doubly linked chain of polylines. Each entry's head and tail point to
         * the end nodes of its own chain of points.
         */
        internal var s: Data? = null
        internal var EPSILON = 1e-10

        /**
         * A null on either side never matches. The squared distance is compared, so two points
         * match when they are closer than 1e-5 in grid units.
         */
        private fun pointsEqual(a: Point?, b: Point?): Boolean {
            if (a == null) {
                return false
            }
            if (b == null) {
                return false
            }
            val dx = a.x - b.x
            val dy = a.y - b.y
            return dx * dx + dy * dy < EPSILON
        }

        // Adds a new segment, joining it to existing open segments where its ends match
        internal fun addSegment(a: Point, b: Point) {
            // Scans the polylines from s for one whose head or tail coincides with a, and one for
            // b. rA and rB record whether the match was at the head (1) or the tail (0), and
            // scanning stops once both ends have a match.
            var segs = s
            var segA: Data? = null
            var segB: Data? = null
            var rA = 0
            var rB = 0
            while (segs != null) {
                if (segA == null) {
                    if (pointsEqual(a, segs.head?.p)) {
                        segA = segs // A at start
                        rA = 1
                    } else if (pointsEqual(a, segs.tail?.p)) {
                        segA = segs // A at end
                    }
                }
                if (segB == null) {
                    if (pointsEqual(b, segs.head?.p)) {
                        segB = segs // B at start
                        rB = 1
                    } else if (pointsEqual(b, segs.tail?.p)) {
                        segB = segs // B at end
                    }
                }
                if (segA != null && segB != null) break
                segs = segs.next
            }
            // bit 1: A matched a segment, bit 2: B matched a segment
            val found = (if (segA != null) 1 else 0) or if (segB != null) 2 else 0
            // For example, a segment whose a equals the tail of an existing polyline and whose b
            // matches nothing gives found 1.
            when (found) {
                0 // Case 0 : New Segment Case
                -> {
                    // Neither end touches a polyline, so a new two-node polyline from a to b is
                    // pushed to the front of s.
                    val ls = Data()
                    val ld = Data()
                    ls.p = a

                    ls.next = ld

                    ld.p = b
                    ld.prev = ls
                    // adding new segment to linked list
                    val l = Data(ls, ld, s)
                    if (s != null) s!!.prev = l
                    s = l
                    count++
                }
                // Only a touches: b is prepended when a is that polyline's head and appended when
                // a is its tail, so the polyline stays continuous.
                1 -> {
                    val ld = Data()
                    ld.p = b

                    if (rA != 0) {
                        ld.next = segA!!.head
                        ld.prev = null
                        segA.head?.prev = ld
                        segA.head = ld
                    } else {
                        ld.next = null
                        ld.prev = segA!!.tail
                        segA.tail?.next = ld
                        segA.tail = ld
                    }
                }
                // Only b touches: a is prepended or appended in the same way, depending on whether
                // b matched the head or the tail.
                2 -> {
                    val ls = Data()
                    ls.p = a

                    if (rB != 0) {
                        ls.next = segB!!.head
                        ls.prev = null
                        segB.head?.prev = ls
                        segB.head = ls
                    } else {
                        ls.next = null
                        ls.prev = segB!!.tail
                        segB.tail?.next = ls
                        segB.tail = ls
                    }
                }

                // Both ends touch the same polyline. It is closed by prepending a node with the
                // tail's point, so the head and tail hold the same point, and closed is set.
                3 -> if (segA == segB) {
                    // Close the segment
                    val closing = Data()
                    closing.p = segA!!.tail?.p
                    closing.next = segA.head
                    segA.head?.prev = closing
                    segA.head = closing
                    segA.closed = true
                } else {
                    // bit 1: A at start of segA, bit 2: B at start of segB
                    when (rA or ((if (rB != 0) 2 else 0))) {
                        // a meets segA's tail and b meets segB's tail, so segA is reversed to put
                        // a at its head and is then appended after segB's tail. No new node is
                        // added in any join, because a and b already coincide with the joined
                        // ends.
                        0 -> // reverse line SegA
                        {
                            reverseList(segA!!)
                            segB!!.tail?.next = segA.head
                            segA.head?.prev = segB.tail
                            segB.tail = segA.tail
                            // Remove unrequired lines
                            removeSeq(segA)
                        }
                        // a is at segA's head and b is at segB's tail, so segA follows segB
                        // directly.
                        1 -> {
                            segB!!.tail?.next = segA!!.head
                            segA.head?.prev = segB.tail
                            segB.tail = segA.tail
                            removeSeq(segA)
                        }
                        // a is at segA's tail and b is at segB's head, so segB follows segA
                        // directly.
                        2 -> {
                            segA!!.tail?.next = segB!!.head
                            segB.head?.prev = segA.tail
                            segA.tail = segB.tail
                            removeSeq(segB)
                        }
                        // Both ends are at heads, so segA is reversed to put a at its tail, and
                        // then segB follows.
                        3 -> {
                            reverseList(segA!!)
                            // join the two open segments
                            segA.tail?.next = segB!!.head
                            segB.head?.prev = segA.tail
                            segA.tail = segB.tail
                            removeSeq(segB)
                        }
                    }// a two seg join
                }// a single seg join
            }// end switch
        }// end of AddSegment method

        /**
         * Unlinks a polyline entry from s, moving s on when the entry was first. Its nodes are
         * left as they are because they now belong to the surviving polyline.
         */
        private fun removeSeq(rem: Data) {
            if (rem.prev != null) {
                rem.prev!!.next = rem.next
            } else {
                s = rem.next
            }
            if (rem.next != null) {
                rem.next!!.prev = rem.prev
            }
            count--
        }

        /**
         * Swaps next and prev in every node, walking by the old next, then swaps head and tail,
         * which reverses the polyline in place.
         */
        private fun reverseList(list: Data): Data {
            var curElem: Data? = list.head

            while (curElem != null) {
                val tmpNext = curElem.next
                curElem.next = curElem.prev
                curElem.prev = tmpNext
                curElem = tmpNext
            }

            val tmpHead = list.head
            list.head = list.tail
            list.tail = tmpHead

            return list

        }
    }

    /**
     * Mutable point in Conrec's 1-based grid coordinates.
     */
    data class Point(var x: Double, var y: Double)

    /**
     * True only when a result exists and holds at least one path.
     */
    fun hasResult() : Boolean {
        return if (result != null) result!!.isNotEmpty()
        else false
    }

    /**
     * Both the geocoder call and await block until they are answered; calculateContourAsync is the
     * public route that reaches this method.
     */
    private fun fetchData(): List<ContourPoint>? {
        val gcd = Geocoder(app, Locale.getDefault())
        try {
            // Looks up only the south-west corner. Any failure is printed, and name keeps its
            // previous value.
            val addressList = gcd.getFromLocation(opt.minLat, opt.minLng, 1)
            if (addressList != null && addressList.isNotEmpty()) {
                val address = addressList[0]
                if (address.locality != null) name = address.locality
                else if (address.countryName != null) name = address.countryName
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        val rangeX = opt.maxLng - opt.minLng
        val rangeY = opt.maxLat - opt.minLat

        // The spacing puts the first and last points on the edges of the box. For example,
        // longitudes 10 to 11 with pointsWE 5 give a step of 0.25 and the columns 10, 10.25, 10.5,
        // 10.75, 11.
        val stepX = rangeX / (opt.pointsWE - 1)
        val stepY = rangeY / (opt.pointsNS - 1)
        val path = ArrayList<LatLng>(opt.pointsWE * opt.pointsNS)
        // Rows of latitude form the outer loop and longitudes the inner one, which is the
        // row-major order calculateContour uses when filling its grid.
        for (x in 0 until opt.pointsNS) {
            val lat = opt.minLat + x * stepY
            for (y in 0 until opt.pointsWE) {
                val lng = opt.minLng + y * stepX
                path.add(LatLng(lat, lng))
            }
        }
        try {
            // The whole grid is sent in one request, encoded as a polyline.
            val encodedPath = EncodedPolyline(PolyUtil.encode(path))
            val res = ElevationApi.getByPoints(app.geoApiContext, encodedPath).await()
            // An empty or failed response falls through to null, which makes calculateContour
            // return null.
            if (res != null && res.isNotEmpty()) {
                val etp = ArrayList<ContourPoint>(res.size)
                for (e in res) etp.add(e.toContourPoint())
                return etp
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    companion object {

        private val TAG = "ContourMaker"

        /**
         * These values select how calculateContour reads levelVal.
         */
        val LEVEL_MODE_AUTO = 0
        val LEVEL_MODE_CUSTOM = 1
        val LEVEL_MODE_INTERVAL = 2

        /**
         * Maps val onto a blue, cyan, green, yellow, red ramp across [vmin, vmax]. Values below
         * the range give pure blue, values above give pure red, and equal bounds give black.
         */
        private fun value2RGB(`val`: Double, vmin: Double, vmax: Double): Int {
            val r: Int
            val g: Int
            val b: Int // RGB color values

            if (vmin == vmax)
                return Color.rgb(0, 0, 0)
            else if (`val` < vmin) // val < vmin
                return Color.rgb(0, 0, 255) //Blue
            else if (`val` > vmax) // val > vmax
                return Color.rgb(255, 0, 0) //Red

            val dv: Double = vmax - vmin

            // Scale of 1024
            val x = ((`val` - vmin) / dv * 1023).toInt()

            // x is the position on a 0..1023 scale, and each quarter changes one channel: below
            // 256 green rises, from 256 to 511 blue falls, from 512 to 767 red rises, and above
            // 767 green falls. For example, a value three quarters of the way up gives x 767,
            // which is yellow (255, 255, 0).
            if (x > 767) {
                g = 1023 - x
                b = 0
                r = 255
            } else if (x in 512..767) {
                g = 255
                b = 0
                r = x - 512
            } else if (x in 256..511) {
                g = 255
                r = 0
                b = 511 - x
            } else {
                b = 255
                g = x
                r = 0
            }
            return Color.rgb(r, g, b)
        }

        /**
         * Appends one path onto another when the end of the first matches the start of the second,
         * after reversing any non-empty path for which SphericalUtil.isClockwise reports false. An
         * absorbed path is cleared rather than removed during the double loop, so the indices stay
         * valid.
         */
        private fun joinPaths(pL: MutableList<ContourPath>): MutableList<ContourPath> {
            val pLSize = pL.size

            for (i in 0 until pLSize) {
                for (j in 0 until pLSize) {
                    val p1 = pL[i]
                    val p2 = pL[j]
                    if (p1 == p2) continue
                    if (p1.hasPoints() && !SphericalUtil.isClockwise(p1.points)) p1.reverse()
                    if (p2.hasPoints() && !SphericalUtil.isClockwise(p2.points)) p2.reverse()
                    val lastP1 = p1.getLast()
                    val firstP2 = p2.getFirst()
                    // Paths are joined regardless of level or color, and the merged path keeps
                    // p1's level and color.
                    if (lastP1 != null && firstP2 != null) {
                        if (equalsPoint(lastP1, firstP2)) {
                            p1.addPath(p2)
                            p2.clear()
                        }
                    }
                }
            }

            // Drops the paths that were emptied by being absorbed.
            val iter = pL.iterator()
            while (iter.hasNext()) {
                if (!iter.next().hasPoints()) iter.remove()
            }

            // Recurses only when a pass removed something, so each call works on a shorter list
            // and the recursion ends after a pass that joins nothing.
            if (pL.size < pLSize) {
                Logger.i(TAG, "Joining Paths - optimizing: in=$pLSize; out=${pL.size}")
                return joinPaths(pL)
            }
            return pL
        }
    }
}
