/*
 * Reports a chunked upload's outcome, its latest upload token and whether the server marked it
 * pending.
 */
package com.dravano.mediauploadcontroller;

public interface ChunkCallback
{
   void onChunkResult ( boolean success , String uploadToken , boolean pending );
}
