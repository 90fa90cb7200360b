/*
 * Lets the user write a review of one company: an overall star rating, optional per-criterion
 * ratings, text and up to seven photos. Photos come from the camera or a picker, are previewed at
 * once and uploaded one at a time by ImageUploader. The server reply for each photo adds a key
 * pair to imagesKeys, and the preview's tag links back to that pair. Sending runs on a worker
 * thread that builds a form map from the rating rows, the text and imagesKeys, calls Review.add,
 * and posts afterSendReview to the main thread through handler, passing the result in message and
 * success. The fragment is retained, so counts, keys and previews outlive a rebuilt view.
 */
package ru.rallevel.tiptop.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.rallevel.tiptop.R;
import ru.rallevel.tiptop.TipTopApplication;
import ru.rallevel.tiptop.dialogs.Chooser;
import ru.rallevel.tiptop.models.Review;
import ru.rallevel.tiptop.utils.UrlUtil;

public class ReviewAddFragment extends Fragment implements IFragment {

    public static final String TAG = "TipTop.ReviewAddFragment";
    /**
     * A trimmed text of 1 to 74 characters is refused; an empty text, or one of 75 characters or
     * more, passes.
     */
    private static final int MIN_SYMBOLS_COUNT = 75;
    private static final String URL_ADD_IMAGE = "http://service.example/reviews?action=image&companyId=";
    private static final int CAMERA = 0;
    private static final int GALLERY = 1;
    /**
     * Reaching this count in onPreExecute hides the attach button; removing a preview or a failed
     * upload shows it again.
     */
    private static final int MAX_IMAGES_COUNT = 7;

    private int companyId;
    /**
     * Counts the previews on screen, including those still uploading; it rises before the upload
     * starts and falls on removal or failure.
     */
    private int imagesCount = 0;
    private RatingBar mRating;
    private EditText mText;
    private Button mButton;
    /**
     * True between onPause and onResume, so a send that finishes then does not pop the back stack
     * while the fragment is not in front.
     */
    private boolean isPaused;

    private TableLayout mRatingsList;
    /**
     * message and success are written by the send thread and read by afterSendReview once it is
     * posted.
     */
    private String message;
    private boolean success;
    private Handler handler = new Handler();
    private LinearLayout mImagesList;
    private ImageButton mAttach;
    private TextView mCounter;
    private TipTopApplication app;
    /**
     * Maps the first server value of each uploaded image to its second; it stays null until the
     * first upload returns keys.
     */
    private Map<String, String> imagesKeys;

    /**
     * The company id travels in the arguments bundle under "id", so it is restored with the
     * fragment; onCreate reads it back, with 0 as the default.
     */
    public static ReviewAddFragment newInstance(int companyId) {
        ReviewAddFragment fragment = new ReviewAddFragment();
        Bundle addArgs = new Bundle();
        addArgs.putInt("id", companyId);
        fragment.setArguments(addArgs);
        return fragment;
    }

    /**
     * Runs on the main thread through handler after every send attempt, successful or not, so the
     * button is always restored and the outcome shown.
     */
    private Runnable afterSendReview = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "afterSendReview");
            mButton.setEnabled(true);
            mButton.setText("Отправить");
            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
            // Leaving the screen only on success keeps the typed review for another try after a
            // failure.
            if (success && !isPaused) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        }
    };
    private OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.review_add_btn:
                    tSendReview();
                    break;
                case R.id.review_add_attach:
                    reviewAddAttach();
                    break;
            }
        }
    };

    // удаляем прикрепленную картинку при нажатии
    private OnClickListener removeAttachListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // The clicked view is the preview frame itself; its tag, set only once an upload reply
            // has arrived, names its entry in imagesKeys.
            imagesCount--;
            mImagesList.removeView(view);
            if (mAttach.getVisibility() == View.GONE) {
                mAttach.setVisibility(View.VISIBLE);
            }
            if (view.getTag() != null) {
                imagesKeys.remove(String.valueOf(view.getTag()));
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps imagesCount, imagesKeys and the old preview list across a
        // configuration change, which onCreateView relies on.
        setRetainInstance(true);
        app = (TipTopApplication) getActivity().getApplication();
        companyId = getArguments().getInt("id", 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        View v = inflater.inflate(R.layout.fragment_review_add,
                container, false);

        mButton = (Button) v.findViewById(R.id.review_add_btn);
        LinearLayout oldImages = mImagesList;
        mImagesList = (LinearLayout) v.findViewById(R.id.review_images);
        mAttach = (ImageButton) v.findViewById(R.id.review_add_attach);
        // A rebuilt view takes over the previews, so they keep matching imagesCount and imagesKeys.
        while (oldImages != null && oldImages.getChildCount() > 0) {
            View preview = oldImages.getChildAt(0);
            oldImages.removeView(preview);
            mImagesList.addView(preview);
        }
        // When seven previews are carried over, the freshly inflated attach button would otherwise
        // be visible again.
        if (imagesCount >= MAX_IMAGES_COUNT) {
            mAttach.setVisibility(View.GONE);
        }
        mText = (EditText) v.findViewById(R.id.review_add_text);
        mCounter = (TextView) v.findViewById(R.id.review_add_counter);
        mRatingsList = (TableLayout) v.findViewById(R.id.review_add_ratings);

        mButton.setTypeface(app.getFontLight());
        mText.setTypeface(app.getFontLight());
        mCounter.setTypeface(app.getFontLight());

        mButton.setOnClickListener(clickListener);
        mAttach.setOnClickListener(clickListener);

        // добавляем общий рейтинг
        TableRow rating = (TableRow) inflater.inflate(R.layout.list_item_rating, null, false);
        TextView ratingText = (TextView) rating.findViewById(R.id.rating_item_text);
        ratingText.setText("Общая оценка");
        ratingText.setTypeface(app.getFontLight());
        mRating = (RatingBar) rating.findViewById(R.id.rating_item_view);
        mRatingsList.addView(rating);

        // Adds one row per rating parameter, tagged with its Integer key; with no parameters only
        // the overall row exists and "data" is sent empty.
        if (app.getRatingParams() != null) {
            for (Map.Entry<Integer, String> entry : app.getRatingParams().entrySet()) {
                TableRow ratingRow = (TableRow) inflater.inflate(R.layout.list_item_rating, null, false);
                TextView itemText = (TextView) ratingRow.findViewById(R.id.rating_item_text);
                RatingBar itemView = (RatingBar) ratingRow.findViewById(R.id.rating_item_view);
                itemText.setText(entry.getValue());
                itemText.setTypeface(app.getFontLight());
                itemView.setTag(entry.getKey());
                mRatingsList.addView(ratingRow);
            }
        }

        mText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Example: 60 characters give diff 15 and show the remaining count; 80 characters
                // give -5 and clear the counter; exactly 75 still shows 0.
                int diff = MIN_SYMBOLS_COUNT - mText.getText().length();
                if (diff < 0) {
                    mCounter.setText("");
                } else {
                    mCounter.setText("Еще " + diff + " символов");
                }
            }

            @Override
            public void afterTextChanged(Editable editable) { }
        });

        return v;
    }

    private void tSendReview() {
        // Disabling the button blocks a second send until afterSendReview enables it again.
        mButton.setEnabled(false);
        mButton.setText("Отправка...");
        new Thread(new Runnable() {
            @Override
            public void run() {
                success = false;
                // Fractional stars are truncated, so a rating of 0.5 counts as 0 and is refused as
                // no rating.
                int rating = (int) mRating.getRating();
                String text = mText.getText().toString().trim();
                // The checks run in order: a missing rating is reported before a short text, and
                // the request is built only when both pass.
                if (rating <= 0) {
                    message = "Поставьте оценку";
                } else if (text.length() <= 0 || text.length() >= MIN_SYMBOLS_COUNT) {
                    Map<String, String> data = new HashMap<String, String>(4);
                    data.put("rating", String.valueOf(rating));
                    if (mRatingsList.getChildCount() > 1) {
                        StringBuilder params = new StringBuilder();
                        // Row 0 is the overall rating without a tag, so criteria start at index 1.
                        // Each tag is an Integer key taken from app.getRatingParams() in onCreateView.
                        for (int i = 1; i < mRatingsList.getChildCount(); i++) {
                            // we skip first row as it is the row of total rating
                            RatingBar ratingBar = (RatingBar) mRatingsList.getChildAt(i).findViewById(R.id.rating_item_view);
                            // Example: tags 3 and 5 rated 4 and 2 give "/3:4/5:2", and
                            // substring(1) drops the leading slash so "3:4/5:2" is sent.
                            params.append("/").append(ratingBar.getTag()).append(":").append((int) ratingBar.getRating());
                        }
                        data.put("data", params.toString().substring(1));
                        Log.d(TAG, params.toString().substring(1));
                    } else {
                        data.put("data", "");
                    }
                    if (imagesKeys != null && imagesKeys.size() > 0) {
                        StringBuilder uploaded = new StringBuilder();
                        for (Map.Entry<String, String> entry : imagesKeys.entrySet()) {
                            // Pairs are joined with a backslash, as in "\a:b\c:d", and the leading
                            // one is cut off below; HashMap iteration order decides the sequence.
                            uploaded.append("\\").append(entry.getKey()).append(":").append(entry.getValue());
                        }
                        data.put("uploaded", uploaded.toString().substring(1));
                    } else {
                        data.put("uploaded", "");
                    }
                    data.put("deleted", "");
                    data.put("text", text);
                    // Review.add returns the success flag and the text to show; both are copied
                    // into the fields that afterSendReview reads.
                    Pair<Boolean, String> result = Review.add(companyId, data);
                    message = result.second;
                    success = result.first;
                } else {
                    message = "Отзыв должен быть не менее " + MIN_SYMBOLS_COUNT + " символов";
                }
                // Posted from every branch, so validation messages also reach the user through the
                // same toast.
                handler.post(afterSendReview);
            }
        }).start();
    }

    @Override
    public void onResume() {
        super.onResume();
        isPaused = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        isPaused = true;
    }

    private void reviewAddAttach() {
        // The item index picks the source: 0 starts the camera with request code CAMERA, and 1
        // opens a content picker with GALLERY.
        Chooser chooser = new Chooser("Прикрепить фото", new String[] {"Сделать снимок", "Выбрать из галереи"}, null, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case 0:
                        // camera
                        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        startActivityForResult(cameraIntent, CAMERA);
                        break;
                    case 1:
                        // gallery
                        Intent intent = new Intent();
                        // Show only images, no videos or anything else
                        intent.setType("image/*");
                        intent.setAction(Intent.ACTION_GET_CONTENT);
                        // Always show the chooser (if there are multiple options available)
                        startActivityForResult(
                                Intent.createChooser(intent, "Выбрать фото"), GALLERY);
                        break;
                }
            }
        });
        chooser.show(getFragmentManager(), TAG);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(app.getLogTag(), "onActivityResult " + requestCode + " " + resultCode);
        // A cancelled or failed pick is ignored, so no preview is added and imagesCount is left
        // unchanged.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case CAMERA:
                    // The camera result is read as a ready bitmap from the intent's "data" extra,
                    // which the capture intent fills when no output file is given.
                    Bitmap cameraPicture = (Bitmap) data.getExtras().get("data");
                    sendImage(cameraPicture);
                    break;
                case GALLERY:
                    Uri selectedImageUri = data.getData();
                    // The content Uri is resolved to a file path through the DATA column, and that
                    // file is decoded at full size. A provider without that column is read
                    // through the Uri's own stream.
                    String[] filePathColumn = { MediaStore.Images.Media.DATA };
                    Cursor cursor = getActivity().getContentResolver().query(selectedImageUri, filePathColumn, null, null, null);
                    String filePath = null;
                    if (cursor != null) {
                        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                        if (cursor.moveToFirst() && columnIndex >= 0) {
                            filePath = cursor.getString(columnIndex);
                        }
                        cursor.close();
                    }
                    Bitmap selectedImage = null;
                    try {
                        selectedImage = filePath != null ? BitmapFactory.decodeFile(filePath)
                                : BitmapFactory.decodeStream(getActivity().getContentResolver().openInputStream(selectedImageUri));
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                    // A Uri that cannot be opened or decoded yields null and is dropped with only
                    // a printed stack trace.
                    if (selectedImage != null) {
                        sendImage(selectedImage);
                    }
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Each image gets its own upload task, so several uploads may run at once and finish in any
     * order.
     */
    private void sendImage(Bitmap bitmap) {
        // отправляем на сервер изображение
        new ImageUploader(bitmap).execute();
    }

    @Override
    public String getTitle() {
        return "Добавить отзыв";
    }

    /**
     * Uploads one bitmap to the company's image endpoint and owns its preview frame. The frame is
     * added before the request, shows a spinner while the upload runs, and is kept or removed
     * depending on the reply.
     */
    private class ImageUploader extends AsyncTask<Void, Void, Boolean> {

        private Bitmap bitmap;
        private FrameLayout view;
        private String msg;
        private String[] img;

        public ImageUploader(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        @Override
        protected void onPreExecute() {
            // Counting before the upload starts keeps pending previews within MAX_IMAGES_COUNT.
            imagesCount++;
            view = (FrameLayout) getActivity().getLayoutInflater().inflate(R.layout.image_upload, null);
            view.setOnClickListener(removeAttachListener);
            ((ImageView) view.findViewById(R.id.image_view)).setImageBitmap(bitmap);
            mImagesList.addView(view);
            if (imagesCount == MAX_IMAGES_COUNT) {
                mAttach.setVisibility(View.GONE);
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A preview tapped away meanwhile was already taken off the count, and keeps no key.
            if (view.getParent() != mImagesList) {
                return;
            }
            // The reply's first two entries become key and value; the tag lets
            // removeAttachListener drop the pair later.
            if (img != null) {
                if (imagesKeys == null) {
                    imagesKeys = new HashMap<String, String>();
                }
                imagesKeys.put(img[0], img[1]);
                view.setTag(img[0]);
            }
            if (result) {
                view.findViewById(R.id.image_progress).setVisibility(View.GONE);
            } else {
                // A failed upload undoes onPreExecute: the count drops, the attach button returns
                // and the preview is removed.
                imagesCount--;
                if (mAttach.getVisibility() == View.GONE) {
                    mAttach.setVisibility(View.VISIBLE);
                }
                mImagesList.removeView(view);
                Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            String content = UrlUtil.sendPostMultiPartRequest(URL_ADD_IMAGE + companyId, null, bitmap);
            boolean result;
            Log.d("TIPTOP", content);
            try {
                // The reply is read as JSON with a boolean "error", a "msg" text and an "obj"
                // array of strings; a missing field or a body that is not JSON falls to the catch.
                JSONObject json = new JSONObject(content);
                // An "error" value of false means success.
                result = !json.getBoolean("error");
                msg = json.getString("msg");
                JSONArray imgs = json.getJSONArray("obj");
                img = new String[imgs.length()];
                for (int i = 0; i < img.length; i++) {
                    img[i] = (String) imgs.get(i);
                }
            } catch (JSONException e) {
                result = false;
                msg = "Не удалось загрузить картинку";
                img = null;
                e.printStackTrace();
            }
            return result;
        }
    }

}
