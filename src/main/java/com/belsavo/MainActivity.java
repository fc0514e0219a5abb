/*
 * Runs a full identity check on one screen. It fetches a starting location, reads an Aadhaar QR
 * code with the back camera, captures a blinking face with the front camera, compares the two face
 * photos and posts everything as JSON to a stored endpoint. The KycState in currentState decides
 * which views show and what the single action button does, and only updateUiForState changes it.
 * Each step ends by putting a new callback in currentCallback and asking LocationHelper for a
 * fresh fix; that callback records place and time and moves to the next state. Parsed fields,
 * photos, coordinates and timestamps stay in fields until submission or resetApp.
 */
package com.belsavo;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.util.Size;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceDetection;
import com.google.mlkit.vision.face.FaceDetector;
import com.google.mlkit.vision.face.FaceDetectorOptions;
import com.belsavo.aadhaarqr.QRCodeDecoder;
import com.belsavo.camerax.ImageUtils;
import com.belsavo.facematch.FaceEmbedding;
import com.belsavo.helper.CustomHttpClient;
import com.belsavo.helper.LocationHelper;
import com.belsavo.helper.SettingsHelper;
import com.belsavo.liveness.LivenessDetector;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class MainActivity extends AppCompatActivity {

    private static final String TAG = "MainActivity_KYC";

    /**
     * Shared by every step. Each call to start receives whatever currentCallback holds, and the
     * permission and GPS launchers below restart it with that same callback.
     */
    LocationHelper locationHelper;

    /**
     * Steps in the order the flow visits them. Each is entered only through updateUiForState, and
     * resetApp returns to FETCHING_LOCATION after a successful submit. The retry button can also
     * take MATCH_COMPLETE_READY_TO_SUBMIT back to QR_SCANNED_READY_FOR_LIVE_PHOTO.
     */
    private enum KycState {
        FETCHING_LOCATION,
        READY_TO_SCAN_QR,
        QR_SCANNED_READY_FOR_LIVE_PHOTO,
        LIVE_PHOTO_CAPTURED_READY_TO_MATCH,
        MATCH_COMPLETE_READY_TO_SUBMIT
    }

    // --- UI Views ---
    private PreviewView previewView;
    private TextView txtLocation;
    private TextView txtAadhaarInfo;
    private TextView txtMatchScore;
    private ImageView imgPhotoaadhaar;
    private ImageView imgPhotolive;
    private Button btnAction;
    private Button btnRetry;

    // --- Helpers and State ---
    private KycState currentState;
    /**
     * A single worker thread runs both image analyzers, so QR frames and face frames are never
     * analyzed at the same time. It is shut down in onDestroy.
     */
    private ExecutorService cameraExecutor;
    /**
     * Null until the first QR scan starts. A new client is created each time the QR camera starts,
     * and the previous one is closed first.
     */
    private BarcodeScanner qrScanner;
    private FaceDetector faceDetector;

    // --- Data Storage ---
    public static Bitmap aadhaarPhotoBitmap;
    /**
     * PNG bytes in Base64, made from the bitmaps by toPNGBase64. These strings are placed in the
     * submitted JSON.
     */
    public static String aadhaarPhotobase64png;
    public static Bitmap livePhotoBitmap;
    public static String livePhotobase64png;
    /**
     * Cosine similarity set by matchFaces. The 0.65 cut-off is read both there and in
     * updateUiForState, which uses it to decide whether retry is offered.
     */
    private float similarity = 0f;
    /**
     * Cropped face from the most recent front-camera frame that contained a face. captureLivePhoto
     * copies it into livePhotoBitmap.
     */
    private Bitmap lastDetectedFace = null;
    /**
     * Set once LivenessDetector reports a blink. It gates the capture button and stops further
     * blink checks until the live-photo state is entered again.
     */
    private boolean blinkDetected = false;
    private String aadhaarDataString;
    /**
     * The similarity as a whole-percentage string, plus "matched" or "nomatched". Both are sent in
     * the matching JSON object.
     */
    private String matchSimilarityScore = "";
    private String matchSimilarityStatus = "";

    // Variables for aadhaarqr details
    String aadhaarno, aadhaarname, aadhaargender, aadhaardob, aadhaaraddress, aadhaarmobile, aadhaarsignature, aadhaartype;

    // Variables for location1 details
    double latitude1;  //starting lat long
    double longitude1;
    String fullAddress1;
    String startdatetime;

    // Variables for location2 details
    double latitude2;
    double longitude2;
    String fullAddress2;
    String aadhaardatetime;

    // Variables for location3 details
    double latitude3;
    double longitude3;
    String fullAddress3;
    String livefacedatetime;

    // Variables for location4 details
    double latitude4;
    double longitude4;
    String fullAddress4;
    String matchingdatetime;

    /**
     * Whole-meter distances from the starting point for the QR, live-photo and matching steps,
     * held as text such as "152 Meters".
     */
    String diffwithstart2,diffwithstart3,diffwithstart4;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // --- Initialize UI ---
        previewView = findViewById(R.id.previewView);
        txtLocation = findViewById(R.id.txtLocation);
        txtAadhaarInfo = findViewById(R.id.txtAadhaarInfo);
        txtMatchScore = findViewById(R.id.txtMatchScore);
        imgPhotoaadhaar = findViewById(R.id.imgPhotoaadhaar);
        imgPhotolive = findViewById(R.id.imgPhotolive);
        btnAction = findViewById(R.id.btnAction);
        btnRetry = findViewById(R.id.btnRetry);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setTitle(R.string.action_bar_title);
        }

        // --- Setup Helpers ---
        faceDetector = createFaceDetector();
        // Image analysis runs on this thread, off the main thread. The analyzers close each frame
        // so that the next one can arrive.
        cameraExecutor = Executors.newSingleThreadExecutor();

        // --- Setup Listeners ---
        btnAction.setOnClickListener(v -> {
            // This single button handles all primary actions
            onActionButtonClicked();
        });

        // The two launchers are field initializers, so they were registered before onCreate ran,
        // as the Activity Result API requires. That is why they are ready to pass here.
        locationHelper = new LocationHelper(this, permissionLauncher, gpsLauncher);

        // --- Start the Process ---
        updateUiForState(KycState.FETCHING_LOCATION);

        // Retry goes back to the live-photo step only. The Aadhaar data and photo stay; the blink
        // flag and liveness state are reset, and the front camera is bound again.
        btnRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateUiForState(KycState.QR_SCANNED_READY_FOR_LIVE_PHOTO);
            }
        });
    }


    // Add Menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    // Handle menu item clicks
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.action_about_us) {
            openAboutusDialog();
            return true;
        } else if (item.getItemId() == R.id.action_settings) {
            openSettingDialog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens a full-screen dialog for editing the endpoint that SettingsHelper stores.
     * submitKycDataToApi reads the endpoint again on every post, so a change applies from the next
     * submit.
     */
    private void openSettingDialog() {

        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_settings);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        EditText etApiUrl = dialog.findViewById(R.id.edit_text_api_url);
        Button btnSave = dialog.findViewById(R.id.btn_save_settings);
        Button btnSaveDefault = dialog.findViewById(R.id.btn_save_settingsdefault);

        dialog.setCancelable(true);

        final SettingsHelper settingsHelper = new SettingsHelper(this);

        // Load existing URL
        etApiUrl.setText(settingsHelper.getApiUrl());

        btnSaveDefault.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Restores the built-in default endpoint without reading the text field.
                settingsHelper.saveApiUrl("http://api.example:4050/insert-aadhar-attendence-details/YOUR_API_TOKEN");
                show("API URL saved!");
                dialog.dismiss();
            }
        });

        btnSave.setOnClickListener(v -> {
            String url = etApiUrl.getText().toString().trim();
            // A blank or whitespace-only entry is rejected. The dialog stays open and the stored
            // value is unchanged.
            if (url.isEmpty()) {
                show("API URL cannot be empty.");
            } else {
                settingsHelper.saveApiUrl(url);
                show("API URL saved!");
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Only inflates and shows the about layout full screen; no views inside it are looked up.
     */
    private void openAboutusDialog() {

        Dialog dialog = new Dialog(this);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.about);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        dialog.setCancelable(true);

        dialog.show();
    }

    /**
     * This is the only place currentState changes. Every view except txtLocation is hidden first,
     * and then each case shows what its step needs, so views from an earlier step never linger.
     * Several cases also start work, such as a location fetch or camera binding, so calling this
     * twice with the same state repeats that work.
     */
    private void updateUiForState(KycState newState) {
        currentState = newState;
        Log.d(TAG, "Updating UI for state: " + newState);

        // Start by hiding everything to ensure a clean slate
        previewView.setVisibility(View.GONE);
        btnAction.setVisibility(View.GONE);
        btnRetry.setVisibility(View.GONE);
        txtAadhaarInfo.setVisibility(View.GONE);
        txtMatchScore.setVisibility(View.GONE);
        imgPhotoaadhaar.setVisibility(View.GONE);
        imgPhotolive.setVisibility(View.GONE);

        switch (newState) {
            case FETCHING_LOCATION:
                txtLocation.setText("Fetching Location...");
                txtLocation.setVisibility(View.VISIBLE);
                // The callback set by startLocationProcess moves the flow on to READY_TO_SCAN_QR,
                // so this state ends without any button press.
                startLocationProcess();
                break;

            case READY_TO_SCAN_QR:
                previewView.setVisibility(View.VISIBLE);
                txtLocation.setVisibility(View.VISIBLE);
                btnAction.setText("Scan Aadhaar QR");
                btnAction.setVisibility(View.VISIBLE);
                btnAction.setEnabled(true); // Enable to scan QR
                // The back camera is bound here, so the QR analyzer starts at once. In this state
                // the button only shows a hint.
                startQrScanProcess(); // This starts the camera for scanning
                break;

            case QR_SCANNED_READY_FOR_LIVE_PHOTO:
                // UI State with QR info visible, ready for live photo
                previewView.setVisibility(View.VISIBLE);
                txtLocation.setVisibility(View.VISIBLE);
                imgPhotoaadhaar.setVisibility(View.VISIBLE); // Keep showing Aadhaar photo
                txtAadhaarInfo.setVisibility(View.VISIBLE); // Keep showing Aadhaar info
                btnAction.setText("Capture Live Photo");
                btnAction.setVisibility(View.VISIBLE);
                btnAction.setEnabled(false); // Disabled until blink is detected
                // The flag and the detector are both cleared so that a retry needs a fresh blink
                // and cannot reuse the earlier one.
                blinkDetected = false;
                LivenessDetector.reset();
                startCameraForLivePhoto();
                break;

            case LIVE_PHOTO_CAPTURED_READY_TO_MATCH:
                // The preview is hidden here, but the front camera stays bound until the next
                // unbindAll.
                txtLocation.setVisibility(View.VISIBLE);
                imgPhotoaadhaar.setVisibility(View.VISIBLE);
                txtAadhaarInfo.setVisibility(View.VISIBLE);
                imgPhotolive.setVisibility(View.VISIBLE); // Show live photo
                btnAction.setText("Match Faces");
                btnAction.setVisibility(View.VISIBLE);
                break;

            case MATCH_COMPLETE_READY_TO_SUBMIT:
                txtLocation.setVisibility(View.VISIBLE);
                imgPhotoaadhaar.setVisibility(View.VISIBLE);
                txtAadhaarInfo.setVisibility(View.VISIBLE);
                imgPhotolive.setVisibility(View.VISIBLE);
                txtMatchScore.setVisibility(View.VISIBLE); // Show the score
                btnAction.setText("Submit KYC Data");
                btnAction.setVisibility(View.VISIBLE);
                // Same strict cut-off as in matchFaces: a similarity of exactly 0.65 counts as no
                // match and offers retry.
                if (similarity > 0.65f) {
                    btnRetry.setVisibility(View.GONE); // No retry for a match
                } else {
                    btnRetry.setVisibility(View.VISIBLE); // Allow retaking the live photo
                }
                break;
        }
    }

    // Central handler for all button clicks
    private void onActionButtonClicked() {
        // Dispatches on currentState. The button is hidden during FETCHING_LOCATION, so that state
        // has no case.
        switch (currentState) {
            case READY_TO_SCAN_QR:
                // The button text is "Scan Aadhaar QR".
                // Now that camera is active, we can show a prompt.
                show("Point camera at Aadhaar QR code.");
                break;

            case QR_SCANNED_READY_FOR_LIVE_PHOTO:
                captureLivePhoto();
                break;

            case LIVE_PHOTO_CAPTURED_READY_TO_MATCH:
                matchFaces();
                break;

            case MATCH_COMPLETE_READY_TO_SUBMIT:
                // This is the final "Submit" button.
                submitKycDataToApi();
                break;
        }
    }

    /**
     * Shows a short toast; a null message shows nothing.
     */
    private void show(String msg) {
        if (msg != null) {
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
        }
    }

    // ------------------ LOCATION PROCESS ------------------

    // The callback used by LocationHelper
    LocationHelper.Callback currentCallback;

    /**
     * First step of the flow. The callback must be assigned before start is called, because the
     * permission and GPS launchers re-run the helper with whatever currentCallback holds at that
     * moment.
     */
    private void startLocationProcess() {
        // Stores the starting fix that later steps measure their distances from, stamps the time
        // and moves on to QR scanning.
        currentCallback = ((lat, lon, address) -> {
            latitude1 = lat;
            longitude1 = lon;
            fullAddress1 = address;
            // Get Current Date/Time
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy hh:mm:ss a", Locale.getDefault());
            // The pattern gives the day, short month name, year and a 12-hour clock with an AM/PM
            // marker, in the device locale. Every step uses the same pattern.
            startdatetime = sdf.format(new Date());

            txtLocation.setText(startdatetime+"\nLocation1 : "+fullAddress1);
            updateUiForState(KycState.READY_TO_SCAN_QR);
        });

        // Start location fetch using modular helper
        locationHelper.start(currentCallback);
    }

    // Permission launcher
    private final ActivityResultLauncher<String[]> permissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),
                    result -> {
                        // Either fine or coarse permission is enough to retry the fetch.
                        // getOrDefault treats a permission missing from the result map as denied.
                        if (result.getOrDefault(Manifest.permission.ACCESS_FINE_LOCATION, false)
                                || result.getOrDefault(Manifest.permission.ACCESS_COARSE_LOCATION, false)) {

                            locationHelper.start(currentCallback);

                        } else {
                            Toast.makeText(this, "Location permission is required. Please allow.", Toast.LENGTH_LONG).show();
                            // Asks again only while the system would still show a rationale. After
                            // a permanent denial only the toast appears, and the flow stays in
                            // FETCHING_LOCATION.
                            if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) requestPermissionAgain();
                        }
                    }
            );

    // If user denies again, and Android may still ask → ask again directly
    private void requestPermissionAgain() {
        // Both location permissions are requested together so that the system dialog can grant
        // either precision.
        permissionLauncher.launch(new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
        });
    }

    // GPS launcher
    private final ActivityResultLauncher<IntentSenderRequest> gpsLauncher =
            registerForActivityResult(new ActivityResultContracts.StartIntentSenderForResult(),
                    result -> {
                        // Both outcomes restart the helper with the current callback, so declining
                        // the GPS prompt leads straight back into the helper's request instead of
                        // ending the step.
                        if (result.getResultCode() == Activity.RESULT_OK) {
                            locationHelper.start(currentCallback);
                        } else {
                            Toast.makeText(this, "Please enable GPS to continue.", Toast.LENGTH_LONG).show();
                            // GPS denied by user → ask again
                            locationHelper.start(currentCallback);
                        }
                    }
            );

    // --------------- CAMERA QR ANALYZER ---------------

    private void startQrScanProcess() {
        // The camera permission is checked only here. startCameraForLivePhoto has no check of its
        // own and is reached only after this step has bound the camera.
        if (hasCameraQRPermissions()) {
            startCameraForQrScan();
        } else {
            requestCameraQRPermissions();
        }
    }

    private boolean hasCameraQRPermissions() {
        return ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    private void requestCameraQRPermissions() {
        requestPermissionLaunchercamera.launch(new String[]{Manifest.permission.CAMERA});
    }

    private final ActivityResultLauncher<String[]> requestPermissionLaunchercamera =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), permissions -> {
                // permissions.get can return null for a missing entry, and Boolean.TRUE.equals
                // treats that as a denial.
                if (Boolean.TRUE.equals(permissions.get(Manifest.permission.CAMERA))) {
                    startCameraForQrScan();
                } else {
                    show("Camera permission is required to use this app.");
                    // Same rule as for location: asks again only while a rationale would still be
                    // shown.
                    if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) requestCameraQRPermissions();
                }
            });

    private void startCameraForQrScan() {
        // Limiting the scanner to the QR format skips all other barcode types.
        BarcodeScannerOptions options = new BarcodeScannerOptions.Builder().setBarcodeFormats(Barcode.FORMAT_QR_CODE).build();
        // The earlier client is closed first, so only one scanner is live when this step is
        // re-entered after a reset.
        if (qrScanner != null) qrScanner.close();
        qrScanner = BarcodeScanning.getClient(options);

        ListenableFuture<ProcessCameraProvider> cameraProviderFuture = ProcessCameraProvider.getInstance(this);
        // The listener runs on the main executor, so the camera is bound on the main thread once
        // the provider is ready.
        cameraProviderFuture.addListener(() -> {
            try {
                ProcessCameraProvider cameraProvider = cameraProviderFuture.get();
                Preview preview = new Preview.Builder().build();
                preview.setSurfaceProvider(previewView.getSurfaceProvider());
                // KEEP_ONLY_LATEST drops frames that arrive while the analyzer is busy, so the
                // scanner always works on the newest frame. 1280x720 is only a target, and CameraX
                // may pick a nearby size.
                ImageAnalysis analysis = new ImageAnalysis.Builder().setTargetResolution(new Size(1280, 720)).setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).build();
                analysis.setAnalyzer(cameraExecutor, this::analyzeQrImage);
                // unbindAll removes the previous step's use cases, so only one camera is bound at
                // a time: the back camera here, the front camera for the face step.
                cameraProvider.unbindAll();
                cameraProvider.bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis);
            } catch (Exception e) {
                Log.e(TAG, "Camera start failed", e);
                show("Camera start failed: " + e.getMessage());
            }
        }, ContextCompat.getMainExecutor(this));
    }

    /**
     * Frames without an underlying image are closed and skipped. Every other frame is closed in
     * the complete listener, which runs on success and failure alike, so the analyzer never stalls
     * waiting for a frame.
     */
    private void analyzeQrImage(ImageProxy image) {
        if (image.getImage() == null) {
            image.close();
            return;
        }
        InputImage input = InputImage.fromMediaImage(image.getImage(), image.getImageInfo().getRotationDegrees());
        qrScanner.process(input)
                .addOnSuccessListener(barcodes -> {
                    // Only the first code in a frame is parsed. The analyzer stays bound and keeps
                    // delivering frames until the unbindAll in startCameraForLivePhoto replaces
                    // it.
                    if (!barcodes.isEmpty()) {
                        parseAadhaarQr(barcodes.get(0).getDisplayValue());
                    }
                })
                .addOnCompleteListener(task -> image.close());
    }

    // --------------- FACE CAMERA ---------------

    private void startCameraForLivePhoto() {
        // Uses the same preview and executor, but selects the front camera and the face analyzer.
        // No target resolution is set, so CameraX chooses its default analysis size.
        ListenableFuture<ProcessCameraProvider> cameraProviderFuture = ProcessCameraProvider.getInstance(this);
        cameraProviderFuture.addListener(() -> {
            try {
                ProcessCameraProvider cameraProvider = cameraProviderFuture.get();

                Preview preview = new Preview.Builder().build();
                preview.setSurfaceProvider(previewView.getSurfaceProvider());

                ImageAnalysis imageAnalysis = new ImageAnalysis.Builder().setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).build();
                imageAnalysis.setAnalyzer(cameraExecutor, this::analyzeFrame);

                CameraSelector cameraSelector = CameraSelector.DEFAULT_FRONT_CAMERA;

                cameraProvider.unbindAll();
                cameraProvider.bindToLifecycle(this, cameraSelector, preview, imageAnalysis);

            } catch (ExecutionException | InterruptedException e) {
                e.printStackTrace();
            }
        }, ActivityCompat.getMainExecutor(this));
    }

    /**
     * Builds the ML Kit input with the frame's rotation so that face boxes match the upright
     * image. If building the input throws, the catch block closes the frame; otherwise the
     * complete listener closes it.
     */
    private void analyzeFrame(@NonNull ImageProxy imageProxy) {
        try {
            InputImage image = InputImage.fromMediaImage(imageProxy.getImage(), imageProxy.getImageInfo().getRotationDegrees());

            faceDetector.process(image).addOnSuccessListener(faces -> handleFaces(faces, imageProxy)).addOnFailureListener(e -> e.printStackTrace()).addOnCompleteListener(task -> imageProxy.close());

        } catch (Exception e) {
            e.printStackTrace();
            imageProxy.close();
        }
    }

    /**
     * Works on the first face only. Every frame with a face refreshes lastDetectedFace, so the
     * photo captured later is the latest crop, not the one from the moment of the blink.
     */
    private void handleFaces(List<Face> faces, ImageProxy imageProxy) {
        if (faces.isEmpty()) return;
        Face face = faces.get(0);

        // Blink detection
        Float leftEye = face.getLeftEyeOpenProbability();
        Float rightEye = face.getRightEyeOpenProbability();

        // The eye probabilities are null unless classification is enabled, which
        // createFaceDetector does. The blink check is skipped once a blink has been recorded.
        if (!blinkDetected && leftEye != null && rightEye != null) LivenessDetector.check(face, () -> {

            blinkDetected = true;
            btnAction.setEnabled(true);
            // The toast is posted through runOnUiThread, which runs it at once when the caller is
            // already on the main thread.
            runOnUiThread(() -> Toast.makeText(this, "Blink detected!", Toast.LENGTH_SHORT).show());
        });

        // Face cropping
        Bitmap bitmap = ImageUtils.imageProxyToBitmap(imageProxy);
        // If conversion fails, the previous crop is kept, so lastDetectedFace may come from an
        // earlier frame.
        if (bitmap == null) return;

        // Crops the full frame to the bounding box reported by the detector.
        lastDetectedFace = ImageUtils.cropBitmap(bitmap, face.getBoundingBox());
    }

    private FaceDetector createFaceDetector() {
        // FAST mode trades accuracy for frame rate. CLASSIFICATION_MODE_ALL is what makes the
        // eye-open probabilities available for the blink check.
        FaceDetectorOptions options = new FaceDetectorOptions.Builder().setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST).setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_ALL).build();
        return FaceDetection.getClient(options);
    }

    /**
     * Needs both a recorded blink and a face crop; if either is missing, it shows a toast and
     * leaves the state unchanged. Otherwise it fixes the live photo, encodes it and moves on only
     * after the third location fix arrives.
     */
    private void captureLivePhoto() {
        if (!blinkDetected) {
            Toast.makeText(this, "Please blink first!", Toast.LENGTH_SHORT).show();
            return;
        }

        if (lastDetectedFace == null) {
            Toast.makeText(this, "Face not detected!", Toast.LENGTH_SHORT).show();
            return;
        }

        // Set liveimage bitmap in variable
        livePhotoBitmap = lastDetectedFace;
        // Encoded once here so that submission reuses this string instead of compressing the
        // bitmap again.
        livePhotobase64png = toPNGBase64(livePhotoBitmap);
        System.out.println("live base64png==" + livePhotobase64png.length());
        runOnUiThread(() -> {
            // Set liveimage in imageview
            imgPhotolive.setImageBitmap(livePhotoBitmap);
        });

        // Get Current Location
        currentCallback = ((lat3, lon3, address3) -> {
            // Third fix. The distance is measured from latitude1 and longitude1, the position
            // taken in FETCHING_LOCATION.
            latitude3 = lat3;
            longitude3 = lon3;
            fullAddress3 = address3;
            //current and start location difference
            diffwithstart3 = (distanceInMeters(latitude1, longitude1, latitude3, longitude3) + " Meters");
            // Get Current Date/Time
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy hh:mm:ss a", Locale.getDefault());
            livefacedatetime = sdf.format(new Date());

            txtLocation.setText(livefacedatetime + "\nLocation3 : " + fullAddress3 + ", " + diffwithstart3);
            updateUiForState(KycState.LIVE_PHOTO_CAPTURED_READY_TO_MATCH);
        });

        // Start location fetch using modular helper
        locationHelper.start(currentCallback);
    }

    // --------------- FACE MATCH ---------------

    private void matchFaces() {
        // Returns without a message when either photo is missing, for example when the QR held no
        // usable photo. The state stays at LIVE_PHOTO_CAPTURED_READY_TO_MATCH.
        if (aadhaarPhotoBitmap == null || livePhotoBitmap == null) {
            return;
        }

        try {
            // A new FaceEmbedding is built for each match. Its constructor may throw IOException,
            // which is rethrown unchecked at the end of the method.
            FaceEmbedding embedding = new FaceEmbedding(this);

            System.out.println("aadhaarPhotoBitmap==" + aadhaarPhotoBitmap);
            System.out.println("livePhotoBitmap==" + livePhotoBitmap);

            float[] emb1 = embedding.getFaceEmbedding(aadhaarPhotoBitmap);
            float[] emb2 = embedding.getFaceEmbedding(livePhotoBitmap);

            // Both photos go through the same embedding, and the two vectors are compared by
            // cosine similarity; a higher value means more alike.
            similarity = FaceEmbedding.cosineSimilarity(emb1, emb2);
            System.out.println("PhotoBitmapSimilarity: " + similarity);

            // Turned into a percentage rounded to a whole number. For example, 0.712 becomes "71",
            // and 0.65 shows "65" but is still not a match, because the test below is strict.
            matchSimilarityScore = String.format("%.0f", similarity * 100);

            // Only a similarity strictly greater than 0.65 counts as the same person.
            if (similarity > 0.65f) {
                txtMatchScore.setText("Match Score: " + matchSimilarityScore + " % Same person");
                matchSimilarityStatus = "matched";
            } else {
                txtMatchScore.setText("Match Score: " + matchSimilarityScore + " % Different person");
                matchSimilarityStatus = "nomatched";
            }

            // Get Current Location
            currentCallback = ((lat4, lon4, address4) -> {
                // Fourth fix. It records where and when the match happened, then shows the submit
                // button, plus retry when the score did not pass.
                latitude4 = lat4;
                longitude4 = lon4;
                fullAddress4 = address4;
                //current and start location difference
                diffwithstart4 = (distanceInMeters(latitude1, longitude1, latitude4, longitude4) + " Meters");
                // Get Current Date/Time
                SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy hh:mm:ss a", Locale.getDefault());
                matchingdatetime = sdf.format(new Date());

                txtLocation.setText(matchingdatetime + "\nLocation4 : " + fullAddress4 + ", " + diffwithstart4);
                updateUiForState(KycState.MATCH_COMPLETE_READY_TO_SUBMIT);
            });

            // Start location fetch using modular helper
            locationHelper.start(currentCallback);

        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    // --------------- API SUBMISSION ---------------
    private void submitKycDataToApi() {
        // The button is disabled first so that repeated taps cannot start a second post while one
        // is in flight. The JSON-build failure, parse failure and no-response paths re-enable it
        // and restore its label.
        btnAction.setEnabled(false);
        btnAction.setText("Submitting...");
        show("Submitting data to API...");

        // 1. Create the JSON object from all the collected data
        JSONObject kycJsonObject = createKycJsonObject();

        // createKycJsonObject returns null only when a put throws JSONException.
        if (kycJsonObject == null) {
            show("Failed to create JSON data. Please check logs.");
            btnAction.setEnabled(true);
            btnAction.setText("Submit KYC Data");
            return;
        }

        Log.d(TAG, "--- SUBMITTING KYC JSON DATA ---");
        try {
            // Only the length of the indented JSON is logged. toString(4) can throw, so it has its
            // own catch.
            Log.d(TAG, "length " + kycJsonObject.toString(4).length()); // Its size only: it holds identity data and photos
        } catch (JSONException e) {
            Log.e(TAG, "Error printing JSON", e);
        }

        // The dialog is not cancelable, so the user cannot leave the wait until the response
        // callback dismisses it.
        ProgressDialog progress = new ProgressDialog(MainActivity.this);
        progress.setMessage("Please wait...");
        progress.setCancelable(false);
        progress.show();

        final SettingsHelper settingsHelper = new SettingsHelper(this);
        // Read at submit time, so the latest value saved in the settings dialog is used.
        String apiUrl = settingsHelper.getApiUrl();

        // The post runs on a plain background thread, and all view updates go back through
        // runOnUiThread. A null response is treated as no reply from the server.
        new Thread(() -> {
            String responseString = CustomHttpClient.executeSimplePost(apiUrl, kycJsonObject.toString());
            runOnUiThread(() -> {
                progress.dismiss();
                Log.d("RESPONSE", String.valueOf(responseString));

                if (responseString != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(responseString);
                        // getString turns a boolean true into the text "true", so either form of
                        // the success flag passes. A missing key throws and ends up in the
                        // parse-failure branch below.
                        if (jsonObject.getString("success").equalsIgnoreCase("true")) {
                            showDialogInfo("Success", jsonObject.getString("message"));
                            //Full Reset The Application
                            resetApp();
                        } else {
                            // A missing error key also throws JSONException, and the raw response
                            // is then shown instead.
                            showDialogInfo("Error", jsonObject.getString("error"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // Shows the raw response text, so a reply that is not JSON is still
                        // visible to the user.
                        showDialogInfo("Failed to parse response", responseString);
                        btnAction.setEnabled(true);
                        btnAction.setText("Submit KYC Data");
                    }
                } else {
                    btnAction.setEnabled(true);
                    btnAction.setText("Submit KYC Data");
                    showDialogInfo("Failed to submit Attendance details", "No response from server");

                }
            });

        }).start();

    }

    /**
     * Full-screen result dialog. A heading of "Success", in any case, selects the success
     * animation, and anything else selects the error one. The dialog also shows the current time
     * and the name and number from the last QR scan.
     */
    private void showDialogInfo(String heading, String info) {
        Dialog dialog = new Dialog(this);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_response);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        TextView txtTitle = dialog.findViewById(R.id.txt_title);
        TextView txtPersonalInfo = dialog.findViewById(R.id.txt_personalinfo);
        TextView txtResponse = dialog.findViewById(R.id.txt_response);
        Button btnClose = dialog.findViewById(R.id.btn_close);
        ImageView imgStatus = dialog.findViewById(R.id.img_status);

        dialog.setCancelable(true);

        txtTitle.setText(heading);
        txtResponse.setText(info);

        // Get Current Date/Time
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy hh:mm:ss a", Locale.getDefault());
        String currentDateTime = sdf.format(new Date());
        txtPersonalInfo.setText(currentDateTime + "\n" + aadhaarname + "\n" + aadhaarno);

        if (heading.equalsIgnoreCase("Success")) {
            Glide.with(this).asGif().load(R.drawable.successgif).into(imgStatus);
        } else {
            Glide.with(this).asGif().load(R.drawable.errorgif).into(imgStatus);
        }

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.show();

    }

    /**
     * Builds four nested objects, one per step, each with its own time, coordinates and address.
     * Coordinates are sent as text, for example "0.0" for a step that never got a fix.
     */
    private JSONObject createKycJsonObject() {
        try {
            JSONObject jsonBody = new JSONObject();

            // 1. Create the "starting" object
            JSONObject startingObject = new JSONObject();
            // org.json drops a key when put is given null, so a missing time or address leaves
            // that key out instead of sending null.
            startingObject.put("startdatetime", startdatetime);
            startingObject.put("latitude", String.valueOf(latitude1));
            startingObject.put("longitude", String.valueOf(longitude1));
            startingObject.put("startlocation", fullAddress1);
            jsonBody.put("starting", startingObject);

            // 2. Create the "aadhaarinfo" object
            JSONObject AadhaarInfoObject = new JSONObject();
            AadhaarInfoObject.put("aadhaardatetime", aadhaardatetime);
            AadhaarInfoObject.put("latitude", String.valueOf(latitude2));
            AadhaarInfoObject.put("longitude", String.valueOf(longitude2));
            AadhaarInfoObject.put("diffwithstart", diffwithstart2);
            // Concatenating with "" turns a null field into the text "null", so these keys are
            // always present.
            AadhaarInfoObject.put("aadhaarno", "" + aadhaarno);
            AadhaarInfoObject.put("name", "" + aadhaarname);
            AadhaarInfoObject.put("mobile", "" + aadhaarmobile);
            AadhaarInfoObject.put("gender", "" + aadhaargender);
            AadhaarInfoObject.put("dob", "" + aadhaardob);
            AadhaarInfoObject.put("address", "" + aadhaaraddress);
            AadhaarInfoObject.put("qrtype", "" + aadhaartype);
            AadhaarInfoObject.put("qrsignature", "" + aadhaarsignature);
            AadhaarInfoObject.put("imagebase64", (aadhaarPhotobase64png != null ? aadhaarPhotobase64png : ""));
            AadhaarInfoObject.put("aadhaarlocation", fullAddress2);
            jsonBody.put("aadhaarinfo", AadhaarInfoObject);

            // 3. Create the "liveface" object
            JSONObject liveInfoObject = new JSONObject();
            liveInfoObject.put("livefacedatetime", livefacedatetime);
            liveInfoObject.put("latitude", String.valueOf(latitude3));
            liveInfoObject.put("longitude", String.valueOf(longitude3));
            liveInfoObject.put("diffwithstart", diffwithstart3);
            // An empty string is sent while no live bitmap is held.
            liveInfoObject.put("imagebase64", (livePhotoBitmap != null ? livePhotobase64png : ""));
            liveInfoObject.put("livefacelocation", fullAddress3);
            jsonBody.put("liveface", liveInfoObject);

            // 4. Create the "matching" object
            JSONObject matchInfoObject = new JSONObject();
            matchInfoObject.put("matchingdatetime", matchingdatetime);
            matchInfoObject.put("latitude", String.valueOf(latitude4));
            matchInfoObject.put("longitude", String.valueOf(longitude4));
            matchInfoObject.put("diffwithstart", diffwithstart4);

            // Both match values stay empty strings until matchFaces has run.
            matchInfoObject.put("matchratio", matchSimilarityScore);
            matchInfoObject.put("matchstatus", matchSimilarityStatus);

            matchInfoObject.put("matchinglocation", fullAddress4);
            jsonBody.put("matching", matchInfoObject);

            return jsonBody;

        } catch (JSONException e) {
            Log.e(TAG, "Error creating KYC JSON object", e);
            return null;
        }
    }

    // --------------- AADHAAR QR PARSING ---------------

    private void parseAadhaarQr(String display) {
        // Chooses a decoder by the shape of the text. Text starting with <QPDA goes to the XML
        // parser, text made only of decimal digits goes to the numeric decoder, and anything else
        // only shows a toast while the scanner keeps running.
        System.out.println("display===" + display.length());

        Log.d("DEBUG", "Input length: " + display.length());

        // 1. XML Secure QR
        if (display.startsWith("<QPDA")) {
            Log.i("QR", "Detected XML Secure QR");
            show("Detected XML Secure QR");
            parseXmlSecureQr(display);
        }
        // 2. Numeric Secure (Decimal Digits only)
        else if (display.matches("\\d+")) {
            Log.i("QR", "Detected Numeric Secure QR");
            show("Detected Numeric Secure QR");
            parseNumericSecureQr(display);
        }
        // 3. Unknown Format
        else {
            Log.e("QR", "Unknown QR Format");
            show("Unknown QR Format");
        }
    }

    // ------------------------------
    // XML STRING → QPDA PARSING
    // ------------------------------
    private void parseXmlSecureQr(String xml) {

        try {
            // Namespace awareness is on, so getName returns the local name and attributes are read
            // with a null namespace.
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);

            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(new StringReader(xml));

            int eventType = xpp.getEventType();
            Bitmap finalPhoto = null;

            // Walks the whole document. If several QPDA elements appear, the last one's attributes
            // win, and a later one without a photo keeps the earlier finalPhoto.
            while (eventType != XmlPullParser.END_DOCUMENT) {

                if (eventType == XmlPullParser.START_TAG && xpp.getName().equals("QPDA")) {

                    // Attributes u, n, g, d and a fill the number, name, gender, dob and address
                    // fields. Any attribute missing from the tag gives null.
                    aadhaarno = xpp.getAttributeValue(null, "u");
                    aadhaarname = xpp.getAttributeValue(null, "n");
                    aadhaargender = xpp.getAttributeValue(null, "g");
                    aadhaardob = xpp.getAttributeValue(null, "d");
                    aadhaaraddress = xpp.getAttributeValue(null, "a");
                    // This format supplies no mobile number, and the signature is always recorded
                    // as unverified.
                    aadhaarmobile = "";
                    aadhaarsignature = "false";
                    aadhaartype = "XML";
                    String jp2String = xpp.getAttributeValue(null, "i");

                    // A photo that fails to decode is only logged. The text fields still load, and
                    // the flow continues without a photo.
                    if (jp2String != null && !jp2String.isEmpty()) {

                        try {
                            finalPhoto = QRCodeDecoder.convertPhotoBase64ToBitmap(jp2String);

                        } catch (Exception e) {
                            Log.e("AadhaarXmlDecoder", "JP2 decode failed: " + e.getMessage());
                        }
                    }
                }

                eventType = xpp.next();
            }

            // -------- SET PHOTO TO VARIABLE --------
            if (finalPhoto != null) {
                // The bitmap and its PNG Base64 are set together, so the displayed photo and the
                // submitted one agree.
                aadhaarPhotoBitmap = finalPhoto;
                aadhaarPhotobase64png = toPNGBase64(aadhaarPhotoBitmap);
                System.out.println("base64pngxml==" + aadhaarPhotobase64png.length());
                Log.d("QRDecode", "Photo: " + finalPhoto.getWidth() + "x" + finalPhoto.getHeight());
            } else {
                aadhaarPhotoBitmap = null; // no earlier scan's photo stands in for it
                show("Photo not found");
            }
            // Aadhaar Data
            aadhaarDataString = ("Signature Verified : ✘" + "\n" +
                    aadhaarno + "\n" + aadhaarname + "\n" +
                    "DOB : " + aadhaardob + "\n" +
                    "Gender : " + aadhaargender + "\n" +
                    aadhaaraddress);

            // This is called from the scanner's success listener, which runs on the main thread,
            // so the block runs at once. It shows the data, then sets the second-step callback
            // before starting the fix so that the launchers reuse it too.
            runOnUiThread(() -> {
                // -------- SHOW PHOTO IN IMAGEVIEW --------
                imgPhotoaadhaar.setImageBitmap(aadhaarPhotoBitmap);

                // -------- SHOW KYC DETAILS IN TEXTVIEW --------
                txtAadhaarInfo.setText(aadhaarDataString);

                // Get Current Location
                currentCallback = ((lat2, lon2, address2) -> {
                    // Second fix. When it arrives, the flow moves to the live-photo state, where
                    // startCameraForLivePhoto unbinds the back camera and QR scanning ends.
                    latitude2 = lat2;
                    longitude2 = lon2;
                    fullAddress2 = address2;
                    //current and start location difference
                    diffwithstart2 = (distanceInMeters(latitude1, longitude1, latitude2, longitude2) + " Meters");

                    // Get Current Date/Time
                    SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy hh:mm:ss a", Locale.getDefault());
                    aadhaardatetime = sdf.format(new Date());

                    txtLocation.setText(aadhaardatetime + "\nLocation2 : " + fullAddress2 + ", " + diffwithstart2);
                    updateUiForState(KycState.QR_SCANNED_READY_FOR_LIVE_PHOTO);
                });

                // Start location fetch using modular helper
                locationHelper.start(currentCallback);
            });


        } catch (Exception e) {
            // Any parse failure is only logged. No toast appears, and the state stays at
            // READY_TO_SCAN_QR, so the next frame is tried.
            Log.e("AadhaarXmlDecoder", "XML parse error: " + e.getMessage());
        }
    }

    // Convert Bitmap to PNG Base64
    private String toPNGBase64(Bitmap bmp) {
        // A null bitmap gives an empty string instead of throwing.
        if (bmp == null) return "";
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 100 is ignored.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] bytes = baos.toByteArray();
        // Base64.DEFAULT inserts line breaks into the output, and JSON escapes them inside the
        // string value.
        return Base64.encodeToString(bytes, Base64.DEFAULT);
    }

    // ------------------------------
    // NUMERIC SECURE QR PARSING
    // ------------------------------
    private void parseNumericSecureQr(String display) {
        try {

            // QRCodeDecoder does the numeric decoding. This method only copies the decoded fields
            // out and acts on isSuccess.
            QRCodeDecoder.DecodedQRResult result = QRCodeDecoder.decodeAadhaarQR(display);

            if (result.isSuccess()) {

                // Keeps the first four characters of the decoded number behind eight x characters.
                // A number shorter than four characters throws, and the catch turns that into a
                // "Parse failed" toast.
                aadhaarno = "xxxxxxxx" + result.getAadhaarNumber().substring(0, 4);
                aadhaarname = result.getName();
                aadhaargender = result.getGender();
                aadhaardob = result.getDateOfBirth();
                // getFormattedAddress joins the address parts and skips empty ones.
                aadhaaraddress = getFormattedAddress(result);
                aadhaarmobile = result.getMobileNumber();
                aadhaarsignature = "false";
                aadhaartype = "Numeric";

                // Fetch Photo
                Bitmap photo = result.getPhotoBitmap();

                if (photo != null) {
                    aadhaarPhotoBitmap = photo;
                    aadhaarPhotobase64png = toPNGBase64(aadhaarPhotoBitmap);
                    System.out.println("base64pngno==" + aadhaarPhotobase64png.length());
                    Log.d("QRDecode", "Photo: " + photo.getWidth() + "x" + photo.getHeight());
                } else {
                    aadhaarPhotoBitmap = null; // no earlier scan's photo stands in for it
                    show("Photo not found");
                }

                // Aadhaar Data
                aadhaarDataString = ("Signature Verified : ✘" + "\n" +
                        aadhaarno + "\n" + aadhaarname + "\n" +
                        "DOB : " + aadhaardob + "\n" + aadhaarmobile + "\n" +
                        "Gender : " + aadhaargender + "\n" +
                        aadhaaraddress);

                runOnUiThread(() -> {
                    // -------- SHOW PHOTO IN IMAGEVIEW --------
                    imgPhotoaadhaar.setImageBitmap(aadhaarPhotoBitmap);

                    // -------- SHOW KYC DETAILS IN TEXTVIEW --------
                    txtAadhaarInfo.setText(aadhaarDataString);

                    // Get Current Location
                    currentCallback = ((lat2, lon2, address2) -> {
                        latitude2 = lat2;
                        longitude2 = lon2;
                        fullAddress2 = address2;
                        //current and start location difference
                        diffwithstart2 = (distanceInMeters(latitude1, longitude1, latitude2, longitude2) + " Meters");

                        // Get Current Date/Time
                        SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy hh:mm:ss a", Locale.getDefault());
                        aadhaardatetime = sdf.format(new Date());

                        txtLocation.setText(aadhaardatetime + "\nLocation2 : " + fullAddress2 + ", " + diffwithstart2);
                        updateUiForState(KycState.QR_SCANNED_READY_FOR_LIVE_PHOTO);
                    });

                    // Start location fetch using modular helper
                    locationHelper.start(currentCallback);
                });


                // Returns after a successful decode. When isSuccess is false, the method ends
                // without a message and scanning continues on later frames.
                return;
            }

        } catch (Exception e) {
            // Unlike in the XML path, a numeric decoding exception is shown to the user.
            Log.e(TAG, "Parsing error", e);
            show("Parse failed: " + e.getMessage());
        }
    }

    // Build Full Address
    public static String getFormattedAddress(QRCodeDecoder.DecodedQRResult data) {

        // Joins the non-empty address fields in a fixed order, from House to Pincode, with a comma
        // and a space between them. Example: House "12", an empty Street and District "Central"
        // give "12, Central".
        StringBuilder address = new StringBuilder();

        String[] fields = {
                "House",
                "Street",
                "Landmark",
                "Location",
                "District",
                "State",
                "Pincode"
        };

        for (String field : fields) {

            String value = data.getField(field);

            if (value == null || value.isEmpty()) continue;

            // The separator goes before every kept value except the first, so skipped fields never
            // leave doubled commas.
            if (address.length() > 0) address.append(", ");

            address.append(value);
        }

        return address.toString();
    }

    // ------------------ RESET APP ------------------

    private void resetApp() {
        // Called only after a successful submit. It unbinds the camera and clears the photos,
        // match score, locations and blink flag. It then re-enters FETCHING_LOCATION, which starts
        // a new run from a fresh starting fix.
        show("Process Complete. Resetting.");
        Log.d(TAG, "Resetting application state.");

        // Unbind camera use cases to free up resources
        try {
            // get waits for the camera provider. A failure is logged, and the reset continues.
            ProcessCameraProvider cameraProvider = ProcessCameraProvider.getInstance(this).get();
            cameraProvider.unbindAll();
        } catch (ExecutionException | InterruptedException e) {
            Log.e(TAG, "Failed to get camera provider for cleanup", e);
        }

        // Clear all data holders
        aadhaarPhotoBitmap = null;
        livePhotoBitmap = null;
        aadhaarDataString = null;
        aadhaarPhotobase64png = null;
        matchSimilarityScore = "";

        // Location holders
        latitude1 = longitude1 = 0.0;
        fullAddress1 = null;
        startdatetime = null;

        latitude2 = longitude2 = 0.0;
        fullAddress2 = null;
        aadhaardatetime = null;
        diffwithstart2 = null;

        latitude3 = longitude3 = 0.0;
        fullAddress3 = null;
        livefacedatetime = null;
        diffwithstart3 = null;

        latitude4 = longitude4 = 0.0;
        fullAddress4 = null;
        matchingdatetime = null;
        diffwithstart4 = null;

        // Reset flags
        blinkDetected = false;

        // Clear UI elements visually
        imgPhotoaadhaar.setImageDrawable(null);
        imgPhotolive.setImageDrawable(null);

        // Finally, set the UI to its initial state
        updateUiForState(KycState.FETCHING_LOCATION);
    }

    /**
     * Uses the surface distance from Location.distanceBetween, rounded down to whole meters: 152.8
     * m becomes 152. When both points are still 0.0, 0.0, the result is 0.
     */
    private int distanceInMeters(double lat1, double lon1, double lat2, double lon2) {

        float[] result = new float[1];
        Location.distanceBetween(lat1, lon1, lat2, lon2, result);

        // Whole meters
        return (int) Math.floor(result[0]);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the analyzer thread and closes both ML Kit clients so that no frame is analyzed
        // after the activity is gone.
        if (cameraExecutor != null) {
            cameraExecutor.shutdown();
        }
        faceDetector.close();
        if (qrScanner != null) qrScanner.close();
    }
}
