package ir.torravel.prestashop.Modules;

import ir.torravel.prestashop.CoreClasses.DataCore;
import ir.torravel.prestashop.CoreClasses.ResponseCore;

import java.util.ArrayList;

/**
 * Core classes for Product Comments (Product Comments Reviews) module.
 * Handles product reviews, ratings, and comments from customers.
 *
 */

public class Productcomments {

    // Messages
    public static final String COMMENT_TITLE = "Comment title";
    /**
     * These labels are final constants, unlike the reassignable delivery time messages.
     */
    public static final String COMMENT_CONTENT = "Comment content";
    public static final String SEND_REPLY = "Send reply";
    public static final String WRITE_A_REVIEW = "Write a review";
    public static final String POST_COMMENT = "Post comment";
    public static final String YOUR_NAME = "Your name";
    public static final String WRITE_A_REPLY = "Write a reply";
    public static final String REPLY = "Reply";
    public static final String REPLY_TO = "Reply to";

    // Product Specific comments information
    public static class GetProductCommentsData extends DataCore {
        // Whether the customer can post a comment or not.
        public byte can_add_comment;
        // Warning message displayed if the customer cannot post a comment.
        public String add_warning;
        // Specific comments
        public ArrayList<Comment> comments;
        // Criterions
        public ArrayList<Criterion> criterions;
        // Specific information message.
        public String info;
        // Whether the user is logged
        public byte logged;
        // Whether the customer must write a title for their comment.
        public byte need_title;
        // Style of the add button.
        public byte button_add_style;
        // Default criterion value.
        public byte default_criterion_value;
        // id_product
        public int id_product;
        // Sort direction of comments.
        public String order_way;
        // Average of ratings
        public float averageTotal;
        // id_product_comment
        public int id_product_comment;
        // Reward message.
        public String reward_message;
        // Empty action.
        public String empty_action;
        // Color assigned to empty ratings.
        public String empty_color;
        // Color assigned to full ratings.
        public String fill_color;
        // Color of the stars border.
        public String border_color;
        // Reply button text and colors
        public String reply_text;
        /**
         * The constructor sets none of reply_text, reply_fg or reply_bg, so they keep the Java
         * default of null until filled.
         */
        public String reply_fg;
        public String reply_bg;
        // Whether to display the vote up button or not.
        public byte can_display_vote_up;
        // Whether to display the vote down button or not.
        public byte can_display_vote_down;
        // Vote up button colors
        public String vote_up_fg;
        public String vote_up_bg;
        // Vote down button colors
        public String vote_down_fg;
        public String vote_down_bg;
        // Report button text and colors
        public String report_text;
        public String report_fg;
        public String report_bg;
        // Message to display as a confirmation.
        public String report_confirmation_text;
        // Reply-to text.
        public String reply_to;

        /**
         * Byte flags start at 0 and averageTotal at 0.0. reply_text, reply_fg, reply_bg,
         * report_text and reply_to are not assigned here and stay at the Java default of null.
         * default_criterion_value and button_add_style are bytes, so each holds at most 127.
         */
        public GetProductCommentsData() {
            super();
            comments = null;
            criterions = null;
            default_criterion_value = 0;
            border_color = fill_color = empty_color = null;
            can_add_comment = 0;
            add_warning = null;
            info = null;
            logged = 0;
            need_title = 0;
            button_add_style = 0;
            id_product = 0;
            order_way = null;
            averageTotal = 0;
            empty_action = null;
            id_product_comment = 0;
            reward_message = null;
            can_display_vote_up = can_display_vote_down = 0;
            vote_up_bg = vote_up_fg = vote_down_fg = vote_down_bg = report_confirmation_text = report_bg = report_fg = null;
        }
    }

    // Response for getting product comments
    public static class GetProductCommentsResponse extends ResponseCore {
        /**
         * data is null until it is assigned, so check it before reading comments or criterions.
         */
        public GetProductCommentsData data;

        public GetProductCommentsResponse() {
            super();
            data = null;
        }
    }

    // Product comment
    public static class Comment {
        // id_product_comment
        public int id_product_comment;
        // Post author name
        public String name;
        // Comment's title
        public String title;
        // Comment's full text
        public String content;
        // Rating
        public float grade;
        // Whether the comment can be replied to
        public byte can_reply;
        // Comment’s reply.
        public String reply;
        // Whether the comment can be voted on
        public byte can_vote;
        // Vote displays
        public String vote_up_display;
        public String vote_down_display;
        // Whether the comment can be reported
        public byte can_report;
        // Comment's date
        public String date_add_display;
        /**
         * id_parent and level are not set by the constructor and keep the Java default of 0. level
         * is a byte, so it holds at most 127.
         */
        public int id_parent;
        public byte level;

        /**
         * grade is a float rating starting at 0.0. Each vote display is a String, not a count, so
         * it cannot be used in arithmetic without parsing.
         */
        public Comment() {
            id_product_comment = 0;
            name = null;
            title = null;
            content = null;
            grade = 0;
            can_reply = 0;
            reply = null;
            can_vote = 0;
            vote_up_display = vote_down_display = null;
            can_report = 0;
            date_add_display = null;
        }
    }

    // Criterions
    public static class Criterion {
        public int id_product_comment_criterion;
        public String name;

        /**
         * Both fields start empty; the id pairs a criterion with its display name.
         */
        public Criterion() {
            id_product_comment_criterion = 0;
            name = null;
        }
    }

    // Add comment to a product
    public static class AddProductCommentsResponse extends ResponseCore {
        public AddProductCommentsData data;

        public AddProductCommentsResponse() {
            super();
            data = null;
        }
    }

    // Data for product comment addition
    public static class AddProductCommentsData extends DataCore {
        // New message
        public Comment comment;
        // Average rating
        public float averageTotal;
        // Message / message of warning
        public String info, add_warning;
        // Can post a comment
        public byte can_add_comment;
        // Moderation is active or not
        public byte moderation_active;

        /**
         * comment starts null and must be checked before it is shown or added to a list.
         * can_add_comment and moderation_active both start at 0 through one chained assignment.
         */
        public AddProductCommentsData() {
            super();
            comment = null;
            averageTotal = 0;
            info = add_warning = null;
            can_add_comment = moderation_active = 0;
        }
    }

    // Vote to a comment
    public static class VoteProductCommentsResponse extends ResponseCore {
        public VoteProductCommentsData data;

        public VoteProductCommentsResponse() {
            super();
            data = null;
        }
    }

    // Data for comment voting
    public static class VoteProductCommentsData extends DataCore {
        // id_product_comment
        public int id_product_comment;
        // Can vote
        public byte can_vote;
        // Message to display after vote
        public String vote_up_display;
        public String vote_down_display;

        /**
         * id_product_comment names the Comment these new vote texts belong to. It stays 0 when it
         * was not set.
         */
        public VoteProductCommentsData() {
            super();
            id_product_comment = 0;
            can_vote = 0;
            vote_up_display = vote_down_display = null;
        }
    }

    // Report to a comment
    public static class ReportProductCommentsResponse extends ResponseCore {
        public ReportProductCommentsData data;

        public ReportProductCommentsResponse() {
            super();
            data = null;
        }
    }

    // Data for comment reporting
    public static class ReportProductCommentsData extends DataCore {
        public int id_product_comment;

        /**
         * Only the id of the reported comment comes back here; 0 means it was not set.
         */
        public ReportProductCommentsData() {
            super();
            id_product_comment = 0;
        }
    }

}
