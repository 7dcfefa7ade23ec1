package com.dravano.net.queue;

import com.dravano.net.request.GetRequest;

/**
 * The Class SecondaryRequestExecutor.
 */
public final class SecondaryRequestExecutor extends RequestExecutorBase<GetRequest> {}
