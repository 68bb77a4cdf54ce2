/*
 * Binds the question list of an item details screen, where each GenericJson question shows its
 * text, author and avatar, plus either its answer or, for the owner, an input to answer it.
 * bindViewHolder first resets the recycled holder and then fills it. Deleting, answering and
 * editing start from click listeners that call the shared service, and the callbacks post their UI
 * changes with runOnUiThread. On success the ItemDetailsActivity is told through removeQuestion
 * and updateAnswer when isOwner is set, and a deleted question is removed from the same list the
 * adapter was given. Avatars load through Glide into circular views, and the spinner is hidden
 * once an image or the fallback shows.
 */
package com.dravelor.ui.view.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.api.client.json.GenericJson;
import com.dravelor.R;
import com.dravelor.api.ApiService;
import com.dravelor.api.KinveyService;
import com.dravelor.ui.view.activity.ItemDetailsActivity;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class QuestionAdapter extends RecyclerView.Adapter {
    /**
     * Kept by reference and shrunk in place when a delete succeeds, so getItemCount follows it.
     */
    private ArrayList<GenericJson> questions;
    /**
     * Typed as ItemDetailsActivity rather than a plain context, because removeQuestion and
     * updateAnswer are called on it.
     */
    private ItemDetailsActivity activity;
    /**
     * Whether the viewer owns the item, which turns on the answer input, answer editing, the "Du"
     * answer author and the activity updates.
     */
    private boolean isOwner = false;
    /**
     * URL loaded into every answer avatar in this list. When it is null the dummy avatar is shown
     * instead.
     */
    private String ownAvatarUrl;
    /**
     * Item id sent with every delete and answer request.
     */
    private String itemId;

    public QuestionAdapter(ItemDetailsActivity activity, ArrayList<GenericJson> questions, boolean isOwner, String itemId, String avatarUrl) {
        this.activity = activity;
        this.isOwner = isOwner;
        this.questions = questions;
        this.ownAvatarUrl = avatarUrl;
        this.itemId = itemId;
    }

    /**
     * Looks up every child view once per inflated row, and the binds that follow reuse these
     * references.
     */
    static class QuestionViewHolder extends RecyclerView.ViewHolder {
        TextView text;
        TextView answerText;

        TextView author;
        TextView answerAuthor;

        TextView newAnswerSend;
        TextView editAnswer;
        TextView deleteQuestion;

        EditText newAnswerInput;

        CircleImageView avatar;
        CircleImageView answerAvatar;

        ProgressBar newAnswerProgress;
        ProgressBar avatarProgress;
        ProgressBar answerAvatarProgress;
        ProgressBar deleteQuestionProgress;

        LinearLayout newAnswerLayout;
        LinearLayout answeredLayout;

        public QuestionViewHolder(View itemView) {
            super(itemView);
            avatar = (CircleImageView)itemView.findViewById(R.id.question_item_thumbnail);
            avatarProgress = (ProgressBar)itemView.findViewById(R.id.question_item_thumbnail_progress);
            text = (TextView)itemView.findViewById(R.id.question_item_text);
            answeredLayout = (LinearLayout)itemView.findViewById(R.id.question_item_already_answered_layout);
            answerAvatar = (CircleImageView)itemView.findViewById(R.id.question_item_answer_thumbnail);
            answerAvatarProgress = (ProgressBar)itemView.findViewById(R.id.question_item_answer_thumbnail_progress);
            answerText = (TextView)itemView.findViewById(R.id.question_item_answer_text);

            newAnswerLayout = (LinearLayout)itemView.findViewById(R.id.question_item_new_answer_layout);
            newAnswerInput = (EditText)itemView.findViewById(R.id.question_item_new_answer_text);
            newAnswerSend = (TextView)itemView.findViewById(R.id.question_item_new_answer_send);
            newAnswerProgress = (ProgressBar)itemView.findViewById(R.id.question_item_new_answer_progress);

            editAnswer = (TextView)itemView.findViewById(R.id.question_item_edit_answer);
            deleteQuestion = (TextView)itemView.findViewById(R.id.question_item_edit_question);
            deleteQuestionProgress = (ProgressBar)itemView.findViewById(R.id.question_item_edit_question_progress);

            author = (TextView)itemView.findViewById(R.id.question_item_author);
            answerAuthor = (TextView)itemView.findViewById(R.id.question_item_answer_author);
        }
    }

    /**
     * Returns every view to its default state: avatars hidden behind spinners, the answer and
     * input sections hidden, the send button shown and delete hidden. Without this step a recycled
     * row would keep the previous question's answer, input text or delete button.
     */
    private void resetHolder(final QuestionViewHolder holder) {
        holder.avatar.setVisibility(View.GONE);
        holder.avatarProgress.setVisibility(View.VISIBLE);
        holder.text.setText("");
        holder.author.setText("");

        holder.answeredLayout.setVisibility(View.GONE);
        holder.answerAvatar.setVisibility(View.GONE);
        holder.answerAvatarProgress.setVisibility(View.VISIBLE);
        holder.answerText.setText("");
        holder.answerAuthor.setText("");

        holder.newAnswerLayout.setVisibility(View.GONE);
        holder.newAnswerInput.setText("");
        holder.newAnswerSend.setVisibility(View.VISIBLE);
        holder.newAnswerProgress.setVisibility(View.GONE);

        holder.deleteQuestion.setVisibility(View.GONE);
        holder.deleteQuestionProgress.setVisibility(View.GONE);

        // Resetting to the dummy avatar means a row whose avatar never loads shows the placeholder
        // rather than an earlier question's image.
        holder.avatar.setImageDrawable(activity.getResources().getDrawable(R.drawable.img_dummy_avatar));
        holder.answerAvatar.setImageDrawable(activity.getResources().getDrawable(R.drawable.img_dummy_avatar));
    }

    /**
     * The delete button appears only for an unanswered question whose userId equals the active
     * user's _id. Every other row keeps the hidden state set by resetHolder.
     */
    private void bindDeleteButton(final QuestionViewHolder holder, final GenericJson question) {
        if (question.containsKey("userId") && !question.containsKey("answer")) {
            String userId = (String) question.get("userId");
            if (KinveyService.kinveyClient.getActiveUser().get("_id").equals(userId)) {
                holder.deleteQuestion.setVisibility(View.VISIBLE);
                holder.deleteQuestion.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The button is swapped for a spinner so it cannot be tapped again while
                        // the request runs.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                holder.deleteQuestion.setVisibility(View.GONE);
                                holder.deleteQuestionProgress.setVisibility(View.VISIBLE);
                            }
                        });
                        final String questionId = (String) question.get("_id");
                        KinveyService.getInstance().deleteQuestion(itemId, questionId, new ApiService.HandlerCallback() {
                            @Override
                            public void onSuccess() {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The question is looked up by value when the callback
                                        // fires, because its position may have changed since the
                                        // row was bound.
                                        int idx = questions.indexOf(question);
                                        questions.remove(idx);
                                        notifyItemRemoved(idx);
                                    }
                                });
                                // This call sits outside the posted runnable and runs on the
                                // callback's thread.
                                if (isOwner) {
                                    activity.removeQuestion(questionId);
                                }
                            }

                            @Override
                            public void onError(Throwable error) {
                                // On failure the button comes back, so the user can try again.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        holder.deleteQuestionProgress.setVisibility(View.GONE);
                                        holder.deleteQuestion.setVisibility(View.VISIBLE);
                                        Toast.makeText(activity, "Es ist ein Fehler aufgetreten. Bitte versuche es erneut.", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * Shows the spinner first. An empty input is then rejected and the send button restored;
     * otherwise the answer is sent with the current date, and on success the row switches to the
     * answered view. isAnswerChange is passed through to the service to mark an edit.
     */
    private void submitAnswer(final QuestionViewHolder holder, final GenericJson question, boolean isAnswerChange) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                holder.newAnswerSend.setVisibility(View.GONE);
                holder.newAnswerProgress.setVisibility(View.VISIBLE);
            }
        });
        final String answer = holder.newAnswerInput.getText().toString();
        if (answer == null || answer.isEmpty()) {
            holder.newAnswerInput.setError("Bitte keine leere Antwort eingeben.");
            // let the user send again after the empty input was rejected
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    holder.newAnswerProgress.setVisibility(View.GONE);
                    holder.newAnswerSend.setVisibility(View.VISIBLE);
                }
            });
        } else {
            final String questionId = (String) question.get("_id");
            Date date = Calendar.getInstance().getTime();
            // Two-digit day, two-digit month and four-digit year, separated by dots, in the
            // device's default time zone.
            String formattedDate = new SimpleDateFormat("dd.MM.yyyy").format(date);

            KinveyService.getInstance().insertAnswerToQuestion(itemId, questionId, answer, formattedDate, isAnswerChange, new ApiService.OperationCallback() {
                @Override
                public void onSuccess() {
                    // updateAnswer is called only for the owner, before the row switches to the
                    // answered view.
                    if (isOwner) {
                        activity.updateAnswer(questionId, answer);
                    }
                    showAnswer(holder, answer);
                    bindEditAnswer(holder, question);
                }

                @Override
                public void onError(Throwable error) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            holder.newAnswerProgress.setVisibility(View.GONE);
                            holder.newAnswerSend.setVisibility(View.VISIBLE);
                            Toast.makeText(activity, "Es ist ein Fehler aufgetreten. Bitte versuche es erneut.", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            });
        }
    }

    /**
     * Shows the answer with "Du" as its author, then loads ownAvatarUrl into the answer avatar, or
     * reveals the dummy avatar when there is no URL.
     */
    private void showAnswer(final QuestionViewHolder holder, final String answer) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                holder.newAnswerLayout.setVisibility(View.GONE);
                holder.answerText.setText(answer);
                holder.answerAuthor.setText("Du");
                holder.answerAvatarProgress.setVisibility(View.VISIBLE);
                holder.answeredLayout.setVisibility(View.VISIBLE);
            }
        });
        if (ownAvatarUrl != null) {
            loadAvatar(holder.answerAvatar, holder, ownAvatarUrl, holder.answerAvatarProgress);
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    holder.answerAvatarProgress.setVisibility(View.GONE);
                    holder.answerAvatar.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * When Glide delivers the image, the spinner is hidden and imageView is shown. On failure the
     * dummy avatar is loaded instead and true is returned, so Glide's own error handling is
     * skipped.
     */
    private void loadAvatar(final CircleImageView imageView, final QuestionViewHolder holder, final String url, final ProgressBar progress) {

        // Posting queues the request on the view's UI thread handler.
        imageView.post(new Runnable() {
            @Override
            public void run() {
                    Glide.with(activity.getApplicationContext()).load(url).centerCrop().listener(new RequestListener<Object, GlideDrawable>() {
                        @Override
                        public boolean onException(Exception e, Object model, Target<GlideDrawable> target, boolean isFirstResource) {
                            Glide.with(activity.getApplicationContext()).load(R.drawable.img_dummy_avatar).centerCrop().into(imageView);
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progress.setVisibility(View.GONE);
                                    imageView.setVisibility(View.VISIBLE);
                                }
                            });
                            return true;
                        }

                        @Override
                        public boolean onResourceReady(GlideDrawable resource, Object model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progress.setVisibility(View.GONE);
                                    imageView.setVisibility(View.VISIBLE);
                                }
                            });
                            return false;
                        }
                    }).into(imageView);
            }
        });
    }

    /**
     * Acts only for the owner. It shows the edit button, and a tap hides the answered view, opens
     * the input filled with the question's stored answer and rebinds send so it submits the text
     * as a change.
     */
    private void bindEditAnswer(final QuestionViewHolder holder, final GenericJson question) {
        if (isOwner) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    holder.editAnswer.setVisibility(View.VISIBLE);
                }
            });
            holder.editAnswer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            holder.editAnswer.setVisibility(View.GONE);
                            holder.answeredLayout.setVisibility(View.GONE);
                            holder.newAnswerLayout.setVisibility(View.VISIBLE);
                            // Reads the answer from the question map, so that map must hold an
                            // "answer" value when the button is tapped.
                            holder.newAnswerInput.setText(question.get("answer").toString());
                            holder.newAnswerProgress.setVisibility(View.GONE);
                            holder.newAnswerSend.setVisibility(View.VISIBLE);
                        }
                    });
                    holder.newAnswerSend.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            submitAnswer(holder, question, true);
                        }
                    });
                }
            });
        }
    }

    /**
     * Inflates with the parent's context and attachToRoot set to false, because RecyclerView
     * attaches rows itself.
     */
    public QuestionViewHolder createQuestionViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_details_question_item, parent, false);
        return new QuestionViewHolder(itemView);
    }

    public void bindViewHolder(final QuestionViewHolder holder, int position) {
        resetHolder(holder);

        final GenericJson question = questions.get(position);

        // username
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String questionText = (String) question.get("text");
                String questionAuthor = (String) question.get("username");
                Object questionUserId = question.get("userId");
                // The question author is shown as "Du" when the question's "userId" matches the
                // active user's "_id"; a question without "userId" keeps its "username".
                if (questionUserId != null && questionUserId.equals(KinveyService.kinveyClient.getActiveUser().get("_id")))
                    questionAuthor = "Du";

                holder.author.setText(questionAuthor);
                holder.text.setText(questionText);
            }
        });

        // Runs for every row, so a button hidden by resetHolder shows again only where the delete
        // rules allow.
        bindDeleteButton(holder, question);

        if (question.containsKey("answer")) {
            // question has already been answered, so show the answer view and bind accordingly
            final String answer = (String) question.get("answer");
            String author = (String) question.get("answername");
            // For the owner, the answer author always reads "Du" in place of the stored
            // answername.
            if (isOwner)
                author = "Du";
            // Final copy so the runnable can read it.
            String finalAuthor = author;

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    holder.answeredLayout.setVisibility(View.VISIBLE);
                    holder.answerAuthor.setText(finalAuthor);
                    holder.answerText.setText(answer);
                }
            });

            if (ownAvatarUrl != null) {
                // load avatar
                loadAvatar(holder.answerAvatar, holder, ownAvatarUrl, holder.answerAvatarProgress);
            } else {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        holder.answerAvatarProgress.setVisibility(View.GONE);
                        holder.answerAvatar.setVisibility(View.VISIBLE);
                    }
                });
            }
            bindEditAnswer(holder, question);
        } else {
            // An unanswered question offers the input only to the owner, and other viewers see
            // just the question.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isOwner) {
                        holder.newAnswerLayout.setVisibility(View.VISIBLE);
                        holder.newAnswerSend.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                submitAnswer(holder, question, false);
                            }
                        });
                    }
                }
            });
        }

        // determine avatar image url to load
        String url;
        CircleImageView imageView;
        // Avatar sources in order: imageURL, then a facebookId turned into a Graph picture URL.
        // When neither is present, the dummy avatar is revealed and binding ends.
        if (question.containsKey("imageURL")) {
            url = (String) question.get("imageURL");
            imageView = holder.avatar;
        } else if (question.containsKey("facebookId")) {
            String fbId = (String) question.get("facebookId");
            float size = (float) com.mikepenz.iconics.utils.Utils.convertDpToPx(activity, holder.avatar.getWidth());
            url = "https://graph.facebook.com/" + fbId + "/picture?width=" + size;
            imageView = holder.avatar;
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    holder.avatarProgress.setVisibility(View.GONE);
                    holder.avatar.setVisibility(View.VISIBLE);
                }
            });
            // Returning here skips loadAvatar and leaves the dummy avatar set by resetHolder.
            return;
        }
        loadAvatar(imageView, holder, url, holder.avatarProgress);
    }

    @Override
    public int getItemCount() {
        return questions.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // RecyclerView passes holders made by onCreateViewHolder, which are all QuestionViewHolder
        // instances.
        bindViewHolder((QuestionViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createQuestionViewHolder(parent, viewType);
    }
}
