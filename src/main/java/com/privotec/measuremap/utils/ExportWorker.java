/*
 * Writes the current map's polygons and spots into up to six export files (PNG snapshot, PDF
 * report, MMP XML, CSV, GPX and KML) and then offers them through a share chooser. export records
 * the chosen formats and a timestamp, then either starts the background task at once or first asks
 * the map for a snapshot, whose callback starts the task with that bitmap. The task reads the map
 * bearing on the UI thread, optionally draws a rotated compass over the snapshot, runs each
 * enabled writer in a fixed order while publishing progress, and finally shares the resulting
 * URIs. Progress goes to an optional listener and, when no listener is set, to a progress dialog
 * this class shows itself. The filename, timestamps and totals live in fields shared by the outer
 * class and the task.
 */
package com.privotec.measuremap.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;

import au.com.bytecode.opencsv.CSVWriter;

import com.privotec.measuremap.R;
import com.privotec.measuremap.files.AwesomeLocalFile;
import com.privotec.measuremap.fragments.ExportProgressDialogFragment;
import com.privotec.measuremap.imageutils.SpotIconFetcher;
import com.privotec.measuremap.main.App;
import com.privotec.measuremap.main.BaseMainActivity;
import com.privotec.measuremap.model.AwesomePoint;
import com.privotec.measuremap.model.AwesomePolygon;
import com.privotec.measuremap.model.Spot;
import com.privotec.measuremap.xml.AwesomeXmlManager;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;
import com.itextpdf.text.Anchor;
import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Chapter;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.pdf.CMYKColor;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;
import com.shaji.android.custom.awesomegpx.AwesomeGpx;
import com.shaji.android.custom.awesomegpx.AwesomeGpxTrkSeg;
import com.shaji.android.custom.kml.Kml;
import com.shaji.android.custom.kml.KmlCoordinates;
import com.shaji.android.custom.kml.KmlDocument;
import com.shaji.android.custom.kml.KmlPlacemark;
import com.shaji.android.custom.kml.KmlStyle;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class ExportWorker implements GoogleMap.SnapshotReadyCallback {

    private String mFilename;
    /**
     * longTime is the 12-digit yyyyMMddHHmm stamp (year, month, day, hour, minute) appended to
     * every file name; mTime is the Date's toString form, printed in the PDF header and the KML
     * description.
     */
    private String longTime, mTime;
    /**
     * Formatted totals filled in doInBackground before any file is written; createPdf and
     * createKml read them, so they must be set before those writers run.
     */
    private String totalAreaString, totalPerimeterString;

    /**
     * Cast from the constructor's Context; used for the dialog's fragment manager and to start the
     * share chooser.
     */
    BaseMainActivity mActivity;
    ExportAsyncTask worker;
    private App app = App.getInstance();

    private static final String TAG = "ExportWorker";
    /**
     * Shared by every chapter anchor in the PDF, for both polygon and spot titles.
     */
    private static Font catFont = new Font(Font.FontFamily.COURIER, 18, Font.BOLD);

    /**
     * Format switches set by export and read by the task to count the progress steps and pick
     * which writers run.
     */
    private boolean createPng, createPdf, createMmp, createGpx, createKml, createCsv;

    /**
     * Created only when no listener is registered at start; every dialog update checks it for
     * null, so with a listener the dialog never appears.
     */
    private ExportProgressDialogFragment exportProgressFragment;


    /**
     * Callbacks for callers that track the export themselves; registering one suppresses the
     * built-in progress dialog.
     */
    public interface OnExportListener {
        void onExportStarted();
        void onExportGeneratingFile(String filename);
        void onExportProgressChanged(int progress);
        void onExportFinished();
    }

    private OnExportListener onExportListener;

    public void setOnExportListener(OnExportListener onExportListener) {
        this.onExportListener = onExportListener;
    }

    /**
     * The context must be a BaseMainActivity, otherwise the cast throws ClassCastException.
     */
    public ExportWorker(Context context) {
        mActivity = (BaseMainActivity) context;
        // An AsyncTask can execute only once, so this instance carries out a single export;
        // calling export again on the same ExportWorker makes execute throw IllegalStateException.
        worker = new ExportAsyncTask();
    }

    public void export(String filename, OnExportListener callback) {
        // Shortcut that enables all six formats.
        export(filename, true, true, true, true, true, true, callback);
    }

    public void export(String filename, boolean mmp, boolean kml, boolean png, boolean csv, boolean pdf, boolean gpx, OnExportListener callback) {
        // A null or empty name falls back to the localized no_name string, which then names both
        // the export folder and the files.
        if (filename == null || filename.equals("")) {
            filename = getString(R.string.no_name);
        }
        // Stored before the task starts, so onPreExecute decides on the dialog with this value;
        // passing null clears any earlier listener.
        setOnExportListener(callback);

        createMmp = mmp;
        createPdf = pdf;
        createKml = kml;
        createPng = png;
        createGpx = gpx;
        createCsv = csv;

        // Both time fields come from one instant, so the file names and the time printed inside
        // the documents agree.
        Date now = Calendar.getInstance(App.currentLocale).getTime();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm");
        longTime = sdf.format(now);
        mTime    = now.toString();
        // doInBackground reads this as the base name for every file and folder.
        mFilename = filename;
        // time consuming part
        if(!createPng && !createPdf) {
            // null bitmap
            worker.execute();
        } else {
            // a snapshot is only needed for the png or the pdf
            app.mMap.snapshot(this);
        }

    }

    /**
     * Called by the map with the rendered snapshot; the bitmap arrives as bitmaps[0] in
     * doInBackground.
     */
    @Override
    public void onSnapshotReady(Bitmap bitmap) {
        worker.execute(bitmap);
    }


    /**
     * Run from onPreExecute on the UI thread; shows the progress dialog only when no listener was
     * supplied.
     */
    public void onExportStarted() {
        if (onExportListener == null) {
            exportProgressFragment = new ExportProgressDialogFragment();
            exportProgressFragment.show(mActivity.getSupportFragmentManager(), "export-progress-dialog");
        }
    }

    /**
     * Relays the current file name to the dialog if one is showing; called from
     * dispatchGeneratingFile inside the writers and from onProgressUpdate.
     */
    public void onExportGeneratingFile(String filename) {
        if (exportProgressFragment != null) {
            exportProgressFragment.setGeneratingFilename(filename);
        }
    }

    /**
     * Receives each value published by the task; without a dialog the call does nothing.
     */
    public void onExportProgressChanged(int progress) {
        if (exportProgressFragment != null) {
            exportProgressFragment.setProgress(progress);
        }
    }

    /**
     * Records the export in analytics whether or not any file was actually written.
     */
    public void onExportFinished() {
        app.addExportToAnalytics();
    }

    /**
     * A null bitmap yields null without touching the disk; the image is encoded fully into memory
     * before writing, and any exception is printed and reported as null.
     */
    private Uri createPng(String pngName, Bitmap bitmap) {
        if (bitmap != null) {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                // PNG is lossless, so the quality argument 100 does not change the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);

                // Each export name gets its own folder appDir/export/<name>/, and mkdirs also
                // creates missing parents; every writer uses this layout.
                File dir = new File(app.appDir + "/export/" + pngName);
                if (!dir.exists())
                    dir.mkdirs();

                // For a name plot the file becomes plot-<12-digit stamp>.png inside that folder.
                File f = new File(dir , pngName + "-" + longTime + ".png");

                dispatchGeneratingFile(f.getName());

                FileOutputStream fo = new FileOutputStream(f);
                fo.write(bytes.toByteArray());

                // remember close de FileOutput
                fo.close();

                return Uri.fromFile(f);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Lays out a report: a cover page with title, export name, generation time and totals, then
     * the snapshot scaled to page width on its own page, then one numbered chapter per polygon
     * with a point table, then one chapter per spot. Any exception is logged and turns into a null
     * result.
     */
    private Uri createPdf(String pdfName, Bitmap snapshot, ArrayList<AwesomePolygon> ps, ArrayList<Spot> spots) {
        // A no-argument iText Document uses A4 portrait, 595 points wide, which the image scaling
        // below depends on.
        Document document = new Document();
        try {
            String path = app.appDir + "/export/" + pdfName;
            File dir = new File(path);
            if (!dir.exists())
                dir.mkdirs();

            File file = new File(dir, pdfName + "-" + longTime + ".pdf");

            dispatchGeneratingFile(file.getName());

            FileOutputStream fOut = new FileOutputStream(file);

            // The writer is bound to the document before open so that everything added afterwards
            // is streamed into fOut.
            PdfWriter.getInstance(document, fOut);
            document.open();

            String t = getString(R.string.app_name) + " " + getString(R.string.report);
            String st = getString(R.string.generated_by) + " " + getString(R.string.app_name) + " " + getString(R.string.on) + " " + mTime;
            document.addTitle(t);
            // Stored as a document header entry with the export name as key and the generated-by
            // line as value.
            document.addHeader(pdfName, st);

            Paragraph preface = new Paragraph();
            //Precamble Section

            addEmptyLine(preface, 1);

            // Title in blue Helvetica 24, then the export name in blue Courier 20, then the
            // generated-by line in dark grey Courier 15, all centred.
            Paragraph title = new Paragraph(t, new Font(Font.FontFamily.HELVETICA, 24, Font.NORMAL, new BaseColor(0, 153, 204)));
            title.setAlignment(Paragraph.ALIGN_CENTER);
            preface.add(title);
            Paragraph subtitle = new Paragraph(pdfName, new Font(Font.FontFamily.COURIER, 20, Font.NORMAL, new BaseColor(0, 153, 204)));
            subtitle.setAlignment(Paragraph.ALIGN_CENTER);
            preface.add(subtitle);
            Paragraph subsubtitle = new Paragraph(st, new Font(Font.FontFamily.COURIER, 15, Font.NORMAL, CMYKColor.DARK_GRAY));
            subsubtitle.setAlignment(Paragraph.ALIGN_CENTER);
            preface.add(subsubtitle);

            addEmptyLine(preface, 2);
            document.add(preface);

            // The totals strings were filled in doInBackground before this method was called.
            Paragraph totals = new Paragraph(getString(R.string.total_area) + ": " + totalAreaString + "\n" +
                                             getString(R.string.total_perimter) + ": " + totalPerimeterString);

            Font paraFont2 = new Font(Font.FontFamily.COURIER, 18, Font.NORMAL, CMYKColor.BLACK);
            totals.setAlignment(Paragraph.ALIGN_LEFT);
            totals.setFont(paraFont2);

            document.add(totals);


            // Forces the map image, or the first chapter when there is no snapshot, onto a fresh
            // page.
            document.newPage();



            if (snapshot != null) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                snapshot.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                byte[] byteArray = stream.toByteArray();

                // The snapshot is re-encoded as JPEG at quality 100 because Image.getInstance
                // takes encoded image bytes rather than an Android Bitmap.
                Image myImg = Image.getInstance(byteArray);
                myImg.setAlignment(Image.MIDDLE);

                // scale the image to the page width
                float realWidth = snapshot.getWidth();
                float padEachSide = 0;
                float newWidth = document.getPageSize().getWidth() - padEachSide * 2f;
                // scalePercent takes a percentage: a 1080 px wide snapshot on the 595 pt page
                // gives 595 / 1080 * 100 ≈ 55.1, so the image spans the full width; padEachSide at
                // 0 leaves no margin.
                float scaler = ((newWidth / realWidth) * 100f);
                myImg.scalePercent(scaler);

                document.add(myImg);

                // add a new page after the map image
                document.newPage();
            }

            // add the polygons to the document
            int chapterNum = 1;
            // chapterNum keeps counting across polygons and then spots, so with three polygons the
            // first spot becomes chapter 4.
            for(AwesomePolygon p : ps) {
                Anchor anchor = new Anchor(p.title, catFont);
                anchor.setName(p.title);

                // Second parameter is the number of the chapter
                Chapter catPart = new Chapter(new Paragraph(anchor), chapterNum++);

                Paragraph subcategory = new Paragraph(getString(R.string.area) + ": " + app.getAreaString(p.area));
                catPart.add(subcategory);

                subcategory = new Paragraph(getString(R.string.perimeter) + ": " + app.getIntermediateDistanceString((float) p.getPerimeter()));
                catPart.add(subcategory);

                catPart.add(new Paragraph(" "));
                catPart.add(new Paragraph(" "));

                // Polygons without points get only the area and perimeter lines and no table.
                if (p.points != null) {
                    int count = 0;
                    // Seven columns, matching the seven header cells added next: point number,
                    // latitude, longitude, altitude, distance to next, angle and description.
                    PdfPTable table = new PdfPTable(7);

                    PdfPCell c1 = new PdfPCell(new Phrase(getString(R.string.point)));
                    c1.setHorizontalAlignment(Element.ALIGN_CENTER);
                    table.addCell(c1);
                    PdfPCell c2 = new PdfPCell(new Phrase(getString(R.string.latitude)));
                    c2.setHorizontalAlignment(Element.ALIGN_CENTER);
                    table.addCell(c2);
                    PdfPCell c3 = new PdfPCell(new Phrase(getString(R.string.longitude)));
                    c3.setHorizontalAlignment(Element.ALIGN_CENTER);
                    table.addCell(c3);
                    PdfPCell c4 = new PdfPCell(new Phrase(getString(R.string.altitude)));
                    c4.setHorizontalAlignment(Element.ALIGN_CENTER);
                    table.addCell(c4);
                    PdfPCell c5 = new PdfPCell(new Phrase(getString(R.string.distance_to_next)));
                    c5.setHorizontalAlignment(Element.ALIGN_CENTER);
                    table.addCell(c5);
                    PdfPCell c6 = new PdfPCell(new Phrase(getString(R.string.angle)));
                    c6.setHorizontalAlignment(Element.ALIGN_CENTER);
                    table.addCell(c6);
                    PdfPCell c7 = new PdfPCell(new Phrase(getString(R.string.description)));
                    c7.setHorizontalAlignment(Element.ALIGN_CENTER);
                    table.addCell(c7);
                    // Marking the first row as a header makes iText repeat it when the table
                    // breaks across pages.
                    table.setHeaderRows(1);


                    for (AwesomePoint ap : p.points) {
                        // Rows are labelled from n. 0 in list order.
                        table.addCell("n. " + count++);
                        table.addCell("" + ap.latitude);
                        table.addCell("" + ap.longitude);
                        table.addCell("" + ap.altitude);

                        // Distance in metres from this vertex to the one its next field points to,
                        // computed by SphericalUtil on the sphere.
                        table.addCell("" + SphericalUtil.computeDistanceBetween(ap.getPosition(), ap.next.getPosition()));
                        table.addCell("" + ap.getAngle());
                        // The description cell stays blank unless the point is flagged for the
                        // report.
                        table.addCell( ap.showInReport ? "" + ap.descriptionText : "");
                    }
                    catPart.add(table);
                }
                document.add(catPart);
            }


            for(Spot spot : spots) {
                Anchor anchor = new Anchor(spot.name, catFont);
                anchor.setName(spot.name);

                Chapter catPart = new Chapter(new Paragraph(anchor), chapterNum++);

                // add the spot icon
                Bitmap spotIcon = BitmapFactory.decodeResource(app.getResources(), SpotIconFetcher.getResourceById(spot.getSpotIconId()));

                // The spot's icon resource is decoded and re-encoded as JPEG so it can be added to
                // the chapter as a left-aligned iText image.
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                spotIcon.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                byte[] byteArray = stream.toByteArray();

                Image myImg = Image.getInstance(byteArray);
                myImg.setAlignment(Image.LEFT);

                catPart.add(myImg);


                Paragraph subcategory =
                        new Paragraph(getString(R.string.latitude) + ": " + spot.latitude);
                catPart.add(subcategory);

                subcategory = new Paragraph(getString(R.string.longitude) + ": " + spot.longitude);
                catPart.add(subcategory);

                catPart.add(new Paragraph(" "));

                // The address line appears only when an address is set, and the description only
                // when the spot is flagged for the report.
                if (spot.address != null) catPart.add(new Paragraph(spot.address));

                catPart.add(new Paragraph(" "));

                if (spot.showInReport) catPart.add(new Paragraph("" + spot.descriptionText));

                document.add(catPart);
            }
            return Uri.fromFile(file);
        } catch (DocumentException de) {
            Logger.e("PDFCreator", "DocumentException:" + de);
            de.printStackTrace();
        } catch (IOException e) {
            Logger.e("PDFCreator", "ioException:" + e);
            e.printStackTrace();
        } catch (Exception e) {
            Logger.e("PDFCreator", "Exception:" + e.getStackTrace());
            e.printStackTrace();
        } finally {
            // Closing in finally runs on success and after any caught exception, so the document
            // is finalised before the URI or null is returned.
            document.close();
        }
        return null;
    }

    /**
     * Writes the app's own XML format through AwesomeXmlManager; success is judged only by whether
     * the file exists afterwards.
     */
    private Uri createMmp(String dirname, ArrayList<AwesomePolygon> ps, ArrayList<Spot> spots) {
        String path = app.appDir + "/export/" + dirname;
        File dir = new File(path);
        if (!dir.exists())
            dir.mkdirs();

        File f = new File(dir, dirname + "-" + longTime + ".mmp");

        dispatchGeneratingFile(f.getName());

        AwesomeXmlManager.saveXml(new AwesomeLocalFile(f), ps, spots);

        return (f.exists()) ? Uri.fromFile(f) : null;
    }

    /**
     * Builds a KML document with the totals and time in its description, one styled polygon
     * placemark per polygon and one point placemark per spot, then writes it with kml.build.
     */
    private Uri createKml(String filename, ArrayList<AwesomePolygon> ps, ArrayList<Spot> spots) {
        String path = app.appDir + "/export/" + filename;
        try {
            File dir = new File(path);
            if (!dir.exists())
                dir.mkdirs();

            File f = new File(dir, filename + "-" + longTime + ".kml");

            dispatchGeneratingFile(f.getName());

            // Here a new Kml object declaration
            Kml kml = Kml.createKml();
            // The document is named after the file, and its description lists total area, total
            // perimeter and export time separated by semicolons and line breaks.
            KmlDocument doc = kml.createAndSetDocument()
                    .withName(f.getName())
                    .withDescription(getString(R.string.area) + ": " + totalAreaString + ";\n" +
                                     getString(R.string.perimeter) + ": " + totalPerimeterString + ";\n" +
                                     getString(R.string.date) + ": " + mTime);

            // Here the new polygon will be inserted
            if (ps != null && ps.size() > 0) {
                for (AwesomePolygon pinfo : ps) {
                    // Each placemark's description pairs the formatted area and perimeter,
                    // separated by a semicolon.
                    KmlPlacemark placemark = doc.createAndAddPlacemark()
                            .withName(pinfo.title).withDescription(app.getAreaString(pinfo.area) + "; " + app.getIntermediateDistanceString((float) pinfo.getPerimeter()))
                            .withShape(pinfo.getShape());

                    KmlStyle style = placemark.createAndAddStyle();
                    // The cast binds before the division, so a stroke width of 12.5 becomes 12 and
                    // then 12 / 5 = 2 in integer maths; any width under 5 gives 0. The colour
                    // passes through a hex string with alpha and the maps-utils
                    // KmlStyle.convertColor.
                    style.createAndSetLineStyle()
                            .withWidth((int) pinfo.getStrokeWidth() / 5)
                            .withColor(com.google.maps.android.kml.KmlStyle.convertColor(Utils.getHexFromColorWithAlpha(pinfo.getStrokeColor())));

                    // The fill colour uses the same hex-with-alpha conversion as the outline.
                    style.createAndSetPolyStyle()
                            .withColor(com.google.maps.android.kml.KmlStyle.convertColor(Utils.getHexFromColorWithAlpha(pinfo.getFillColor())));

                    // The outer ring is clamped to the ground; its coordinates object receives the
                    // vertices below.
                    KmlCoordinates coordinates = placemark
                            .createAndSetPolygon()
                            .withAltitudeMode("clampToGround")
                            .createAndSetOuterBoundaryIs()
                            .createAndSetLinearRing()
                            .createAndSetCoordinates();

                    if (pinfo.points != null) {
                        // A circle with at least two stored points is exported as a ring generated
                        // from its centre and radius by Utils.getCirclePoints; every other shape,
                        // or a circle with fewer points, writes its stored vertices directly,
                        // without altitude.
                        if (pinfo.getShape() == AwesomePolygon.SHAPE_CIRCLE && pinfo.points.size() >= 2) {
                            // This is a circle - generate graphical reps of circle polygon points
                            ArrayList<LatLng> points = Utils.getCirclePoints(pinfo.getCircleCenter(), pinfo.getRadius());
                            for (LatLng p : points) {
                                coordinates.addCoordinate(p.latitude, p.longitude);
                            }

                        } else {
                            for (AwesomePoint ap : pinfo.points) {
                                coordinates.addCoordinate(ap.latitude, ap.longitude);
                            }
                        }
                    }

                }
            }

            // Here the new spots will be inserted
            if (spots != null) {
                for (Spot spot : spots) {
                    KmlPlacemark placemark = doc.createAndAddPlacemark()
                            .withName(spot.name).withDescription("" + spot.descriptionText);
                    // Spots keep their altitude, unlike the polygon vertices above.
                    placemark.createAndSetPoint().createAndSetCoordinates().addCoordinate(spot.latitude, spot.longitude, spot.altitude);
                }
            }

            // The build result is only logged; the returned value depends on the file existing.
            boolean r = kml.build(f);
            Logger.i(TAG, "the kml is created = " + r);
            return (f.exists()) ? Uri.fromFile(f) : null;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    private Uri createGpx1dot0(String filename, ArrayList<AwesomePolygon> ps) {
        String path = app.appDir + "/export/" + filename;
        File dir = new File(path);
        if (!dir.exists())
            dir.mkdirs();

        File f = new File(dir, filename + "-" + longTime + ".gpx");

        dispatchGeneratingFile(f.getName());

        return null;
    }

    /**
     * Produces the GPX output: one track per polygon, each with a single segment, its name and
     * description defaulting to empty strings when null, and the polygon's shape recorded on the
     * track.
     */
    private Uri createGpx1dot1(String filename, ArrayList<AwesomePolygon> ps) {
        String path = app.appDir + "/export/" + filename;
        try {
            File dir = new File(path);
            if (!dir.exists())
                dir.mkdirs();

            File f = new File(dir, filename + "-" + longTime + ".gpx");

            dispatchGeneratingFile(f.getName());

            // Here a new Gpx object declaration
            AwesomeGpx gpx = AwesomeGpx.createGpx(getString(R.string.app_name) + " - http://www.measure-app.example/");
            gpx.setMetaData(f.getName());

            if (ps != null && ps.size() > 0) {
                for (AwesomePolygon pinfo : ps) {
                    AwesomeGpxTrkSeg seg = gpx.createAndSetTrk()
                            .setName((pinfo.title != null) ? pinfo.title : "")
                            .setDescription((pinfo.description == null) ? "" : pinfo.description)
                            .setShape(pinfo.getShape())
                            .createAndSetTrkSeg();

                    if (pinfo.points != null) {
                        // Same circle rule as the KML writer, except that stored vertices here
                        // carry altitude while generated circle points do not.
                        if (pinfo.getShape() == AwesomePolygon.SHAPE_CIRCLE && pinfo.points.size() >= 2) {
                            // This is a circle - generate graphical reps of circle polygon points
                            ArrayList<LatLng> points = Utils.getCirclePoints(pinfo.getCircleCenter(), pinfo.getRadius());
                            for (LatLng p : points) {
                                seg.addCoordinate(p.latitude, p.longitude);
                            }
                        } else {
                            for (AwesomePoint ap : pinfo.points) {
                                seg.addCoordinate(ap.latitude, ap.longitude, ap.altitude);
                            }
                        }
                    }
                }
            }

            gpx.build(f);
            // As with KML, the file's existence decides between a URI and null; exceptions are
            // printed and also give null.
            return (f.exists()) ? Uri.fromFile(f) : null;

        } catch(Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Writes a readable sheet: per polygon a header row, a summary row and a blank row, then a
     * vertex header and one row per vertex; after all polygons two more blank rows, then a short
     * block per spot.
     */
    private Uri createCsv(String csvName, ArrayList<AwesomePolygon> ps, ArrayList<Spot> spots) {
        String path = app.appDir + "/export/" + csvName;
        File dir = new File(path);
        if (!dir.exists())
            dir.mkdirs();

        File f = new File(dir, csvName + "-" + longTime + ".csv");

        dispatchGeneratingFile(f.getName());
        try {
            // Comma separator, double-quote quoting, '\0' as escape character (the value opencsv
            // uses for no escaping) and Unix line endings.
            CSVWriter writer = new CSVWriter(new FileWriter(f), ',', '"', '\0', "\n");

            ArrayList<String[]> lines = new ArrayList<String[]>();

            if( ps != null) {
                for (AwesomePolygon p : ps) {
                    lines.add(new String[]{getString(R.string.polygon), getString(R.string.area), getString(R.string.perimeter)});
                    lines.add(new String[]{p.title, app.getAreaString(p.area), app.getIntermediateDistanceString((float) p.getPerimeter())});
                    lines.add(new String[]{""}); //space

                    if (p.points != null) {
                        int count = 0;
                        lines.add(new String[]{getString(R.string.number), getString(R.string.latitude), getString(R.string.longitude), getString(R.string.altitude), getString(R.string.distance_to_next), getString(R.string.units), getString(R.string.angle), getString(R.string.description)});

                        for (AwesomePoint ap : p.points) {

                            // Vertex numbers restart at 0 for each polygon; the units column is
                            // fixed to m because SphericalUtil reports metres, and a null
                            // description becomes an empty cell.
                            lines.add(new String[]{"" + count++,
                                    "" + ap.latitude,
                                    "" + ap.longitude,
                                    "" + ap.altitude,
                                    "" + SphericalUtil.computeDistanceBetween(ap.getPosition(), ap.next.getPosition()),
                                    "m",
                                    "" + ap.getAngle(),
                                    (ap.descriptionText == null) ? "" : ap.descriptionText});
                        }
                    }

                    // A blank row separates one polygon's block from the next.
                    lines.add(new String[]{""});
                }
                lines.add(new String[]{""});
                lines.add(new String[]{""});
            }

            if( spots != null) {
                for (Spot spot : spots) {
                    lines.add(new String[]{spot.name});

                    lines.add(new String[]{getString(R.string.latitude), spot.latitude + ""});
                    lines.add(new String[]{getString(R.string.longitude), spot.longitude + ""});

                    // The Address label is a literal, unlike the other localized labels.
                    if (spot.address != null) lines.add(new String[]{"Address", spot.address + ""});

                    if (spot.showInReport)
                        lines.add(new String[]{getString(R.string.description), spot.descriptionText + ""});

                    lines.add(new String[]{""});
                }
            }

            // All rows are collected first and written in one call; close flushes them into the
            // file before the URI is returned.
            writer.writeAll(lines);
            writer.close();
            return Uri.fromFile(f);
        }catch (Exception e) { e.printStackTrace(); }

        return null;
    }

    private static String addQuotes(String text) {
        return "\"" + text + "\"";
    }

    /**
     * Each writer calls this once it knows its file name, updating both the built-in dialog and
     * the listener; it runs inside doInBackground, off the UI thread.
     */
    private void dispatchGeneratingFile(String filename) {
        onExportGeneratingFile(filename);
        if (onExportListener != null) {
            onExportListener.onExportGeneratingFile(filename);
        }
    }

    private void shareFiles(ArrayList<Uri> uris) {
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        shareIntent.setType("*/*");
        mActivity.startActivity(Intent.createChooser(shareIntent, "Share files to.."));
    }


    /**
     * Strings come from the App instance, not the activity.
     */
    private String getString(int stringId) {
        return app.getString(stringId);
    }

    /**
     * Each blank line is a paragraph holding a single space.
     */
    private static void addEmptyLine(Paragraph paragraph, int number) {
        for (int i = 0; i < number; i++) {
            paragraph.add(new Paragraph(" "));
        }
    }


    /**
     * Runs the export off the UI thread: onPreExecute captures the map bearing and starts the UI,
     * doInBackground composes the bitmap and runs the writers, onProgressUpdate relays progress,
     * and onPostExecute shares the files.
     */
    class ExportAsyncTask extends AsyncTask<Bitmap, Integer, ArrayList<Uri>> {
        /**
         * Number of enabled formats, counted in doInBackground to size each progress step.
         */
        int exportCount = 0;
        private float mBearing;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Logger.i(TAG, "onPreExecute - Exporting...");

            // remember the map bearing to rotate the compass
            CameraPosition cp = app.mMap.getCameraPosition();
            // The bearing is read here, on the UI thread where the map's camera is accessed, and
            // used later in doInBackground to rotate the compass.
            mBearing = cp.bearing;

            onExportStarted();
            if (onExportListener != null) {
                onExportListener.onExportStarted();
            }

        }

        @Override
        protected ArrayList<Uri> doInBackground(Bitmap... bitmaps) {
            Logger.i(TAG, "Exporting...");

            // at most one map snapshot is passed in
            Bitmap bitmap = null;
            // When neither PNG nor PDF is wanted, execute was called with no arguments, so bitmaps
            // is empty and bitmap stays null.
            if(bitmaps != null && bitmaps.length > 0) {
                Bitmap b = bitmaps[0];
                // The preference defaults to true, so the compass is added unless the user turned
                // it off.
                if(app.privatePrefs.getBoolean("show-compass-in-pics", true)) {
                    // add the compass bitmap ontop of the map snapshot
                    int swidth = b.getWidth();
                    // A new bitmap with the snapshot's size and config; the snapshot is drawn
                    // first and the compass on top of it.
                    bitmap = Bitmap.createBitmap(swidth, b.getHeight(), b.getConfig());

                    // lets put the compass on the top right corner
                    Bitmap compass = BitmapFactory.decodeResource(app.getResources(), R.drawable.ic_compass);
                    Matrix matrix = new Matrix();
                    // Rotates by the map bearing around the compass centre, then shifts it to the
                    // top right: with a 1080 px snapshot and a 96 px icon its left edge lands at x
                    // = 984, y = 0.
                    matrix.setRotate(mBearing, compass.getWidth()/2, compass.getHeight()/2);
                    matrix.postTranslate(swidth - compass.getWidth(), 0);

                    Canvas canvas = new Canvas(bitmap);
                    canvas.drawBitmap(b, new Matrix(), null);
                    canvas.drawBitmap(compass, matrix, null);

                } else {
                    // no compass needed. bitmap == b
                    bitmap = b;
                }
            }

            // Totals are computed before any writer runs because createPdf and createKml read
            // these fields.
            totalAreaString = app.getTotalAreaString();
            totalPerimeterString  = app.getTotalPerimeterString();


            String filename = mFilename;
            ArrayList<AwesomePolygon> ps = app.getPolygons();
            ArrayList<Spot> spots = app.getSpots();


            Uri uri;
            ArrayList<Uri> uris = new ArrayList<>();

            if (createPng) exportCount++;
            if (createPdf) exportCount++;
            if (createMmp) exportCount++;
            if (createCsv) exportCount++;
            if (createGpx) exportCount++;
            if (createKml) exportCount++;

            // Splits 100 evenly: six formats give 16 (100 / 6 truncated), so progress reads 16, 32
            // … 96; three give 33, 66, 99. With no format chosen the division yields Infinity, the
            // cast gives Integer.MAX_VALUE, and no step ever publishes it.
            int tick = (int) (100d / exportCount);
            int currentProgress = 0;

            // Progress is published before each writer runs, in the fixed order PNG, PDF, MMP,
            // CSV, GPX, KML; a writer that returns null adds no URI but still uses its step.
            if (createPng) {
                currentProgress += tick;
                publishProgress(currentProgress);
                uri = createPng(filename, bitmap);
                if (uri != null) uris.add(uri);
            }
            if (createPdf) {
                currentProgress += tick;
                publishProgress(currentProgress);
                uri = createPdf(filename, bitmap, ps, spots);
                if (uri != null) uris.add(uri);
            }
            if (createMmp) {
                currentProgress += tick;
                publishProgress(currentProgress);
                uri = createMmp(filename, ps, spots);
                if (uri != null) uris.add(uri);
            }
            if (createCsv) {
                currentProgress += tick;
                publishProgress(currentProgress);
                uri = createCsv(filename, ps, spots);
                if (uri != null) uris.add(uri);
            }
            if (createGpx) {
                currentProgress += tick;
                publishProgress(currentProgress);
                uri = createGpx1dot1(filename, ps);
                if (uri != null) uris.add(uri);
            }
            if (createKml) {
                currentProgress += tick;
                publishProgress(currentProgress);
                uri = createKml(filename, ps, spots);
                if (uri != null) uris.add(uri);
            }


            return uris;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            int progress = values[0];
            onExportProgressChanged(progress);
            // Every progress update also sets the file label to the localized done text, on both
            // the dialog and the listener.
            onExportGeneratingFile(getString(R.string.done) + "!");
            if (onExportListener != null) {
                onExportListener.onExportGeneratingFile(getString(R.string.done) + "!");
                onExportListener.onExportProgressChanged(progress);
            }
        }

        @Override
        protected void onPostExecute(ArrayList<Uri> uris) {
            super.onPostExecute(uris);
            // Sharing happens before onExportFinished and the listener's finish callback, all on
            // the UI thread.
            shareFiles(uris);
            onExportFinished();
            if (onExportListener != null) {
                onExportListener.onExportFinished();
            }
        }

    }
}
