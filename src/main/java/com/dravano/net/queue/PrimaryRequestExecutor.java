package com.dravano.net.queue;

import com.dravano.net.request.PostRequest;

/**
 * The Class PrimaryRequestExecutor.
 */
public final class PrimaryRequestExecutor extends RequestExecutorBase<PostRequest> {}
