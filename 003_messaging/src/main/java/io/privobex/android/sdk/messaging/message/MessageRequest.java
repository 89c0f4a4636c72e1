/*
 * Holds paging and date-range query values that are fixed once built. Callers chain setters on
 * Builder, which starts from defaults of 10 per page, page 1 and descending order, and then call
 * build, which copies the builder's current values into the private constructor. Later builder
 * changes do not affect an already built request.
 */
package io.privobex.android.sdk.messaging.message;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Query parameters for retrieving a list of messages.
 */
public class MessageRequest {

    /**
     * Marks order fields and parameters meant to hold ASCENDING_ORDER or DESCENDING_ORDER; the
     * shown code does not check the value.
     */
    @Retention(RetentionPolicy.CLASS)
    public @interface Order {}

    public static final String ASCENDING_ORDER = "asc";

    public static final String DESCENDING_ORDER = "desc";

    private int perPage;
    private int page;
    private Long oldestDate;
    private Long latestDate;
    @Order
    private String order;

    private MessageRequest(int perPage, int page, Long oldestDate, Long latestDate, @Order String order) {
        this.perPage = perPage;
        this.page = page;
        this.oldestDate = oldestDate;
        this.latestDate = latestDate;
        this.order = order;
    }

    public int getPerPage() {
        return perPage;
    }

    public int getPage() {
        return page;
    }

    public Long getOldestDate() {
        return oldestDate;
    }

    public Long getLatestDate() {
        return latestDate;
    }

    @Order
    public String getOrder() {
        return order;
    }

    public static final class Builder {
        private int perPage = 10;
        private int page = 1;
        private Long oldestDate;
        private Long latestDate;
        @Order
        private String order = DESCENDING_ORDER;

        public Builder perPage(int perPage) {
            // Values outside 1 to 100 are ignored and the previous value is kept, so perPage(0) or
            // perPage(150) on a new builder leaves 10.
            if (perPage >= 1 && perPage <= 100) {
                this.perPage = perPage;
            }
            return this;
        }

        public Builder page(int page) {
            // Zero or negative pages are ignored, so page(0) leaves the default 1.
            if (page >= 1) {
                this.page = page;
            }
            return this;
        }

        /**
         * Null is accepted and leaves this bound unset.
         */
        public Builder oldestDate(Long oldestDate) {
            this.oldestDate = oldestDate;
            return this;
        }

        public Builder latestDate(Long latestDate) {
            this.latestDate = latestDate;
            return this;
        }

        /**
         * Not validated; any string, including null, is passed to the request.
         */
        public Builder order(@Order String order) {
            this.order = order;
            return this;
        }

        public MessageRequest build() {
            return new MessageRequest(perPage, page, oldestDate, latestDate, order);
        }
    }
}
