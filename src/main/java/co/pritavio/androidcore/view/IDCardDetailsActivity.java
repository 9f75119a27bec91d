/*
 * Shows one ID card, either read-only when a Card arrives in the launching intent or as a blank
 * form for creating a new one. In create mode, tapping the front or back button offers two
 * choices: take a photo with the camera or pick an existing image. A runtime permission is
 * requested first when needed, and once granted the same action is resumed for the side kept in
 * mCardSide. Camera and picker results update mFrontURI or mBackURI and the matching button's
 * background. Saving inserts a Card into CardDatabase, deleting removes it, and either one
 * finishes with RESULT_OK and data for the caller.
 */
package co.pritavio.androidcore.view;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentTransaction;

import co.pritavio.androidcore.ColorHelper;
import co.pritavio.androidcore.Log;
import co.pritavio.androidcore.PreferenceHelper;
import co.pritavio.androidcore.R;
import co.pritavio.androidcore.Utils;
import co.pritavio.androidcore.model.idcards.Card;
import co.pritavio.androidcore.model.idcards.CardDatabase;
import co.pritavio.androidcore.view.custom.IconDrawable;
import co.pritavio.androidcore.view.custom.MyDialog;

import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.joanzapata.iconify.widget.IconButton;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Implements MyDialog.OnDialogResultListener so that the answer to the delete confirmation comes
 * back through onDialogResult.
 */
public class IDCardDetailsActivity extends AppCompatActivity implements MyDialog.OnDialogResultListener {

    private static final String TAG = IDCardDetailsActivity.class.getName();

    /**
     * Whether this extra is present selects the mode: onCreate and onCreateOptionsMenu each
     * re-read it, and the delete path reads it to get the card to remove.
     */
    private static final String EXTRA_CARD = "IDCardDetailsActivity.Card";

    /**
     * The seven request codes are all distinct. The camera and upload codes are routed in
     * onActivityResult, the two permission codes in onRequestPermissionsResult, and the delete
     * code travels through MyDialog.
     */
    private static final int REQUEST_UPLOAD_PICTURE_FRONT = 5;

    private static final int REQUEST_UPLOAD_PICTURE_BACK = 6;

    private static final int REQUEST_UPLOAD_PERMISSION = 7;

    private static final int REQUEST_TAKE_PICTURE_FRONT = 2;

    private static final int REQUEST_TAKE_PICTURE_BACK = 3;

    private static final int REQUEST_CAMERA_PERMISSION = 1;

    private static final int REQUEST_CODE_DELETE = 4;

    private EditText mCardTitle;

    private EditText mCardDescription;

    private IconButton mFrontButton;

    private IconButton mBackButton;

    private Toolbar mToolbar;

    private PreferenceHelper mPrefs;

    /**
     * Image URI of the front side, null until one is chosen. For the camera it is set to the new
     * file's FileProvider URI before the camera starts, so a successful capture needs no further
     * assignment.
     */
    private Uri mFrontURI;

    private Uri mBackURI;

    /**
     * The side's photo before the camera was opened, put back when the camera is cancelled.
     */
    private Uri mPreviousURI;

    /**
     * Side waiting for a permission grant or a photo-picker result. takePhoto and uploadPhoto set
     * it before anything else, because neither of those callbacks carries the side.
     */
    private CardSide mCardSide;

    /**
     * Without a card extra the activity opens in create mode.
     */
    public static Intent newIntent(Context context) {
        return new Intent(context, IDCardDetailsActivity.class);
    }

    /**
     * With a card the activity opens read-only, and the menu offers delete instead of save.
     */
    public static Intent newIntent(Context context, Card card) {
        Intent intent = new Intent(context, IDCardDetailsActivity.class);
        intent.putExtra(EXTRA_CARD, card);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Log.d(TAG, "onCreate");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_idcard_details);

        mPrefs = PreferenceHelper.getInstance(this);

        // The camera or picker may outlive this instance, so its result needs the photos and side.
        if (savedInstanceState != null) {
            mFrontURI = savedInstanceState.getParcelable("front");
            mBackURI = savedInstanceState.getParcelable("back");
            mPreviousURI = savedInstanceState.getParcelable("previous");
            // Enum values are Serializable, so the side can be stored with putSerializable and
            // cast back here.
            mCardSide = (CardSide) savedInstanceState.getSerializable("side");
        }

        mToolbar = findViewById(R.id.toolbar);
        mCardTitle = findViewById(R.id.card_title);
        mCardDescription = findViewById(R.id.card_description);
        mFrontButton = findViewById(R.id.card_front);
        mBackButton = findViewById(R.id.card_back);

        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // A null card means create mode; otherwise the fields are filled in and disabled.
        Card card = getIntent().getParcelableExtra(EXTRA_CARD);
        if (card != null) {
            setTitle(R.string.view_card);
            mCardTitle.setText(card.title);
            mCardTitle.setEnabled(false);
            mCardDescription.setText(card.description);
            mCardDescription.setEnabled(false);
            // The stored strings are turned back into URIs and both images are drawn at once. No
            // click listeners are attached in this branch, so the photos cannot be replaced.
            mFrontURI = Uri.parse(card.frontImageUri);
            mBackURI = Uri.parse(card.backImageUri);
            setPhoto(CardSide.FRONT);
            setPhoto(CardSide.BACK);
            mFrontButton.setText(null);
            mBackButton.setText(null);
        } else {
            setTitle(R.string.new_card);
            mFrontButton.setText(R.string.front_of_card);
            mBackButton.setText(R.string.back_of_card);
            mFrontButton.setBackground(new ColorDrawable(ColorHelper.getPrimaryColor(this)));
            mBackButton.setBackground(new ColorDrawable(ColorHelper.getPrimaryColor(this)));
            // Item index 0 takes a photo and index 1 picks one; any other index does nothing. The
            // order of entries in R.array.save_card_items must match these cases.
            mFrontButton.setOnClickListener(view -> {
                AlertDialog.Builder builder = new AlertDialog.Builder(IDCardDetailsActivity.this);
                builder.setTitle("Test").setItems(R.array.save_card_items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                takePhoto(CardSide.FRONT);
                                break;
                            case 1:
                                uploadPhoto(CardSide.FRONT);
                                break;
                            default:
                                break;
                        }
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            });
            mBackButton.setOnClickListener(view -> {
                AlertDialog.Builder builder = new AlertDialog.Builder(IDCardDetailsActivity.this);
                builder.setTitle("Test").setItems(R.array.save_card_items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                takePhoto(CardSide.BACK);
                                break;
                            case 1:
                                uploadPhoto(CardSide.BACK);
                                break;
                            default:
                                break;
                        }
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            });
            mCardDescription.setOnEditorActionListener(new EnterListener() {
                @Override
                public void onEnterPressed() {
                }
            });
        }

        Utils.setColors(this, null, this.mToolbar);
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read back in onCreate, or a rotation during the camera or
        // picker loses the chosen side and the previous URI.
        outState.putParcelable("front", mFrontURI);
        outState.putParcelable("back", mBackURI);
        outState.putParcelable("previous", mPreviousURI);
        outState.putSerializable("side", mCardSide);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.idcard_details_menu, menu);
        MenuItem deleteItem = menu.findItem(R.id.delete_card);
        MenuItem saveItem = menu.findItem(R.id.save_card);
        // The menu decides the mode the same way onCreate does, by checking whether the intent
        // carries a card.
        Card card = getIntent().getParcelableExtra(EXTRA_CARD);
        if (card != null) {
            deleteItem.setIcon(new IconDrawable(this, FontAwesomeIcons.fa_trash).colorRes(this, R.color.actionBarIconDark).actionBarSize(this));
            deleteItem.setVisible(true);
            saveItem.setVisible(false);
        } else {
            saveItem.setIcon(new IconDrawable(this, FontAwesomeIcons.fa_floppy_o).colorRes(this, R.color.actionBarIconDark).actionBarSize(this));
            saveItem.setVisible(true);
            deleteItem.setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.delete_card) {
            showDeleteDialog();
            return true;
        }
        if (id == R.id.save_card) {
            saveCard();
            return true;
        }
        // The Up arrow finishes without calling setResult, so nothing is saved or returned.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showDeleteDialog() {
        // MyDialog reads its text and request code from the "MyDialog.*" arguments and reports
        // back with that code. commitAllowingStateLoss lets the dialog be added even after the
        // state has been saved.
        MyDialog deleteCardDialog = new MyDialog();
        Bundle bundle = new Bundle();
        bundle.putString("MyDialog.Message", getString(R.string.delete_card_prompt));
        bundle.putString("MyDialog.YesMessage", getString(android.R.string.yes));
        bundle.putString("MyDialog.NoMessage", getString(android.R.string.cancel));
        bundle.putInt("MyDialog.RequestCode", REQUEST_CODE_DELETE);
        deleteCardDialog.setArguments(bundle);
        deleteCardDialog.setCancelable(true);
        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
        trans.add(deleteCardDialog, "delete_card");
        trans.commitAllowingStateLoss();
    }

    @Override
    public void onDialogResult(int requestCode, boolean success, Intent data) {

        // Only a confirmed answer to the delete prompt acts; the card to delete is taken again
        // from the launching intent.
        if (requestCode == REQUEST_CODE_DELETE && success) {
            Card card = getIntent().getParcelableExtra(EXTRA_CARD);
            deleteCard(card);
        }
    }

    private void deleteCard(Card card) {
        CardDatabase.getDatabase(this).delete(card);
        Intent data = new Intent();
        // The list position from the launching intent is passed back so the caller can find the
        // removed row; it is 0 when the intent had none.
        data.putExtra("IDCardsFragment.CardPosition", getIntent().getIntExtra("IDCardsFragment.CardPosition", 0));
        setResult(RESULT_OK, data);
        finish();
    }

    private void saveCard() {
        // A side that was never chosen is stored as an empty string. The owner id comes from the
        // user saved in PreferenceHelper.
        Card card = new Card(
            mCardTitle.getText().toString(),
            mCardDescription.getText().toString(),
            mFrontURI == null ? "" : mFrontURI.toString(),
            mBackURI == null ? "" : mBackURI.toString(),
            mPrefs.getUser().id
        );
        // insert returns the new row id as a long; it is narrowed to int and put on the card so
        // that the returned card carries its id.
        card.id = (int)CardDatabase.getDatabase(this).insert(card);
        Intent data = new Intent();
        data.putExtra("IDCardsFragment.Card", card);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // A grant resumes the action for mCardSide. A denial or an empty result array leaves
        // everything unchanged.
        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                takePhoto(mCardSide);
            }
        }

        if (requestCode == REQUEST_UPLOAD_PERMISSION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                uploadPhoto(mCardSide);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // the camera usually returns no intent, since the photo goes to EXTRA_OUTPUT
        Uri uri = intent == null ? null : intent.getData();
        switch (requestCode) {
            // On RESULT_OK the camera has already written to the file behind mFrontURI, so the
            // image only needs drawing. On any other result the URI saved in takePhoto is
            // restored: if the front was URI A before the camera opened, mFrontURI becomes A
            // again.
            case REQUEST_TAKE_PICTURE_FRONT: {
                if (resultCode == RESULT_OK) {
                    setPhoto(CardSide.FRONT);
                } else {
                    mFrontURI = mPreviousURI;
                    Toast.makeText(this, R.string.error_very_generic, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case REQUEST_TAKE_PICTURE_BACK: {
                if (resultCode == RESULT_OK) {
                    setPhoto(CardSide.BACK);
                } else {
                    mBackURI = mPreviousURI;
                    Toast.makeText(this, R.string.error_very_generic, Toast.LENGTH_LONG).show();
                }
                break;
            }
            // The chosen image is decoded before its URI is kept. Taking the persistable read
            // permission keeps the URI readable when it is loaded again later from the saved card.
            case REQUEST_UPLOAD_PICTURE_FRONT: {
                if (uri == null) {
                    break;
                }
                Bitmap bitmap = null;
                try {
                    bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), uri);
                    this.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } catch (IOException e) {
                    e.printStackTrace();
                    // the current photo is kept
                    break;
                }

                // The URI is assigned only after decoding and taking the permission both succeed.
                this.mFrontURI = uri;
                this.mFrontButton.setBackground(new BitmapDrawable(getResources(), bitmap));
                break;
            }
            case REQUEST_UPLOAD_PICTURE_BACK: {
                if (uri == null) {
                    break;
                }
                Bitmap bitmap = null;
                try {
                    bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), uri);
                    this.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } catch (IOException e) {
                    e.printStackTrace();
                    // the current photo is kept
                    break;
                }
                this.mBackURI = uri;
                this.mBackButton.setBackground(new BitmapDrawable(getResources(), bitmap));
                break;
            }
            default: {
                super.onActivityResult(requestCode, resultCode, intent);
                break;
            }
        }
    }

    /**
     * Draws the given side's current URI onto its button. If reading fails, the error is logged
     * and the button gets a drawable built from a null bitmap.
     */
    private void setPhoto(CardSide side) {
        // read bitmap from disk
        Uri uri = side == CardSide.FRONT ? mFrontURI : mBackURI;
        Bitmap bitmap = null;
        try {
            bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
        } catch (IOException e) {
            Log.e(TAG, String.format("unable to read bitmap from mediastore, %s", uri.getPath()));
        }
        if (side == CardSide.FRONT) {
            this.mFrontButton.setBackground(new BitmapDrawable(getResources(), bitmap));
        } else {
            this.mBackButton.setBackground(new BitmapDrawable(getResources(), bitmap));
        }
    }

    private void uploadPhoto(CardSide side) {
        mCardSide = side;

        // Below API 33 the app needs READ_EXTERNAL_STORAGE and uses ACTION_OPEN_DOCUMENT with a
        // request code per side. From 33 on it needs READ_MEDIA_IMAGES and uses the pickMedia
        // launcher, whose callback takes the side from mCardSide.
        if (Build.VERSION.SDK_INT < 33) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                // Returning here lets onRequestPermissionsResult call uploadPhoto again after a
                // grant.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_UPLOAD_PERMISSION);
                return;
            }
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
            if (side == CardSide.FRONT) {
                startActivityForResult(intent, REQUEST_UPLOAD_PICTURE_FRONT);
            } else {
                startActivityForResult(intent, REQUEST_UPLOAD_PICTURE_BACK);
            }
        } else {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_DENIED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_MEDIA_IMAGES}, REQUEST_UPLOAD_PERMISSION);
                return;
            }
            pickMedia.launch(new PickVisualMediaRequest.Builder().setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE).build());
        }
    }

    /**
     * Checks the camera permission first, then creates an empty file in the app's files directory.
     * The file is exposed through the FileProvider authority made of the package name plus
     * ".provider". The side's URI is switched to that file before the camera launches, and the old
     * URI is kept in mPreviousURI.
     */
    private void takePhoto(CardSide side) {
        mCardSide = side;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
            return;
        }
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File photoFile = null;
        try {
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                Log.e(TAG, ex.getLocalizedMessage());
            }

            // If the file could not be created, the error is only logged and no camera is
            // launched.
            if (photoFile != null) {
                Uri photoUri = FileProvider.getUriForFile(this, getPackageName() + ".provider", photoFile);
                if (side == CardSide.FRONT) {
                    mPreviousURI = mFrontURI;
                    mFrontURI = photoUri;
                } else {
                    mPreviousURI = mBackURI;
                    mBackURI = photoUri;
                }
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                startActivityForResult(cameraIntent, side == CardSide.FRONT ? REQUEST_TAKE_PICTURE_FRONT : REQUEST_TAKE_PICTURE_BACK);
            }

        } catch (ActivityNotFoundException error) {
            Toast.makeText(this, R.string.error_no_camera, Toast.LENGTH_SHORT).show();
        } catch (Exception error) {
            Toast.makeText(this, R.string.error_very_generic, Toast.LENGTH_SHORT).show();
        }
    }

    private File createImageFile() throws IOException {
        // The timestamp has one-second resolution; createTempFile adds random characters between
        // prefix and suffix, so two photos taken in the same second still get different names.
        final String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        final String imageFileName = "IDCARD_" + timeStamp + "_";
        return File.createTempFile(
            imageFileName,
            ".jpg",
            getFilesDir()
        );
    }

    private enum CardSide {
        FRONT,
        BACK
    }

    /**
     * Registered as a field initializer so it is in place before the activity starts, which
     * registerForActivityResult requires. A null result means the picker closed without a choice,
     * and nothing changes.
     */
    ActivityResultLauncher<PickVisualMediaRequest> pickMedia =
        registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), new ActivityResultCallback<Uri>() {
            @Override
            public void onActivityResult(Uri result) {
                if (result != null) {

                    Bitmap bitmap = null;
                    try {
                        bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), result);
                        getContentResolver().takePersistableUriPermission(result, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    } catch (IOException e) {
                        e.printStackTrace();
                        return;
                    }

                    // Any side other than FRONT, including an unset mCardSide, is treated as the
                    // back.
                    if (mCardSide == CardSide.FRONT) {
                        mFrontURI = result;
                        mFrontButton.setBackground(new BitmapDrawable(getResources(), bitmap));
                    } else {
                        mBackURI = result;
                        mBackButton.setBackground(new BitmapDrawable(getResources(), bitmap));
                    }
                }
            }
        });

}
