/*
 * Holds a push event as Gson fills it from JSON and turns it into German notification text.
 * buildMessage picks a sentence by the event type and inserts the sender's username and, for item
 * events, the item title. GCMService calls it once per parsed payload and shows the raw message
 * when it returns null or throws.
 */
package com.dravelor.utils.gcm;

public class MessageFormatter {

    /**
     * buildMessage switches on this value, so a null type throws NullPointerException, which
     * GCMService's catch turns into the raw-message fallback.
     */
    protected String type;
    /**
     * Not read here; GCMService uses it to open the chat for that match.
     */
    protected String matchId;
    /**
     * Only the item_* cases read it. If the JSON has no itemTitle, the text shows null between the
     * quotes, because string concatenation prints a null that way.
     */
    protected String itemTitle;

    /**
     * Starts null unless the event JSON itself has a "message" key, which Gson also fills, private
     * or not; an unmatched type returns that value.
     */
    private String message;

    /**
     * username is inserted as given, so a null prints as "null". For example, type "msg" with
     * username "user1" yields "user1 hat dir eine neue Nachricht geschickt".
     */
    protected String buildMessage(String username) {
        switch (type) {
            case "msg":
                message = username + " hat dir eine neue Nachricht geschickt";
                break;
            case "msg_loc":
                message = username + " hat dir einen Standort geschickt";
                break;
            case "msg_rating":
                message = username + " hat den Tausch mit dir bewertet";
                break;
            case "msg_match_userDidEnd":
                // The only text that names the sender twice, once at the start and once as the one
                // to rate.
                message = username + " hat den Tausch als beendet gemeldet, bitte beende ebenfalls den Tausch und bewerte " + username;
                break;
            case "msg_match_concluded":
                message = "Der Tausch mit " + username + " wurde beendet";
                break;
            case "msg_offer_counter":
                message = username + " hat dir ein Gegenangebot gemacht";
                break;
            case "msg_offer_buy":
                message = username + " hat dein Kaufangebot abgelehnt";
                break;
            case "msg_offer_swap":
                message = username + " hat dein Kaufangebot angenommen";
                break;
            case "shpmnt_request_offer":
                message = username + " mo\u0308chte die Artikel des Angebotes versenden";
                break;
            case "shpmnt_request_match":
                message = username + " mo\u0308chte die Artikel des Matches versenden";
                break;
            case "shpmnt_accepted_offer":
                message = username + " hat dem Versand der Artikel des Angebotes zugestimmt";
                break;
            case "shpmnt_accepted_match":
                message = username + " hat dem Versand der Artikel des Matches zugestimmt";
                break;
            case "shpmnt_reject_offer":
                message = username + " hat den Versand der Artikel des Angebotes abgelehnt";
                break;
            case "shpmnt_reject_match":
                message = username + " hat den Versand der Artikel des Matches abgelehnt";
                break;
            case "shpmnt_address_offer":
                message = username + " hat seine Adresse fu\u0308r den Versand im Angebotes hinterlegt";
                break;
            case "shpmnt_address_match":
                message = username + " hat seine Adresse fu\u0308r den Versand im Matches hinterlegt";
                break;
            case "shpmnt_address_finished":
                message = username + " hat seine Adresse fu\u0308r den Versand im Matches hinterlegt. Ihr ko\u0308nnt jetzt die Versandlabel erstellen";
                break;
            // The only case that ignores username; GCMService also routes this type to
            // MainActivity's first page.
            case "ambassador_unlocked":
                message = "Dein Ambassador-Account wurde freigeschalten";
                break;
            case "match_new":
                message = "Du hast einen neuen Match mit " + username;
                break;
            case "match_removed":
                message = username + " hat den Match gelo\u0308scht";
                break;
            case "match_rejected":
                message = username + " hat den Match abgelehnt";
                break;
            case "match_level_up":
                message = "Dein Match mit " + username + " wurde zum Supermatch hochgestuft";
                break;
            case "match_supermatch":
                message = "Du hast einen Superlike von " + username + " bekommen";
                break;
            case "item_answer_edit":
                message = username + " hat eine Antwort zum Artikel '" + itemTitle + "' bearbeitet";
                break;
            case "item_answer_delete":
                message = username + " hat eine Antwort zum Artikel '" + itemTitle + "' gel\u00f6scht";
                break;
            case "item_request_edit":
                message = username + " hat eine Frage zum Artikel '" + itemTitle + "' bearbeitet";
                break;
            case "item_request_delete":
                message = username + " hat eine Frage zum Artikel '" + itemTitle + "' gel\u00f6scht";
                break;
            case "item_request_answer":
                message = username + " hat deine Frage f\u00fcr den Artikel '" + itemTitle + "' beantwortet";
                break;
            case "item_request_question":
                message = username + " hat eine Frage bezu\u0308glich deines Artikels '" + itemTitle + "'";
                break;
        }

        // Unknown types keep the previously built message.
        return message;
    }
}
