/*
 * Stand-in for the uni-app runtime's callback to a page function: invoke answers once and
 * releases the function, invokeAndKeepAlive keeps it for later answers.
 */
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
