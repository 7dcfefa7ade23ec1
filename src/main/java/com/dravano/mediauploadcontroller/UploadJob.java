/*
 * Bundles what startUpload needs for one upload: the contact, the upload parameters and whether
 * progress is shown.
 */
package com.dravano.mediauploadcontroller;

import com.dravano.ui.contactswidget.ContactItem;

public final class UploadJob
{
   public final ContactItem contact;
   public final UploadParams  params;
   public final boolean        showProgress;

   public UploadJob ( final ContactItem contact , final UploadParams params , final boolean showProgress )
   {
      this.contact = contact;
      this.params = params;
      this.showProgress = showProgress;
   }
}
