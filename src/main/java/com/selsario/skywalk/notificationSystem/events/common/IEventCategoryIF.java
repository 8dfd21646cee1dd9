package com.selsario.skywalk.notificationSystem.events.common;

/**
 * This interface specifies the contract for events categories.
 *
 */
public interface IEventCategoryIF {

        /**
         * An int code, whereas IEventIF.getCode returns a String.
         */
        public int getEventCode();
        public String getEventCategoryName();
}
