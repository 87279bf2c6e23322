/*
 * Registers single shared instances of the banner, toast and clickable notification views and of
 * NotificationCenter with the binding module. NotificationCategory is bound by class only, so the
 * binding layer supplies that one.
 */
package net.talveren.asdk.core.notifications;

import net.talveren.asdk.core.binding.Module;
import net.talveren.asdk.core.notifications.ui.BannerNotification;
import net.talveren.asdk.core.notifications.ui.ClickableNotification;
import net.talveren.asdk.core.notifications.ui.ToastNotification;

public class NotificationModule extends Module {

  @Override
  protected void configure() {
    bindInstance(BannerNotification.class, new BannerNotification());
    bindInstance(ToastNotification.class, new ToastNotification());
    bindInstance(ClickableNotification.class, new ClickableNotification());
    bindInstance(NotificationCenter.class, new NotificationCenter());
    bind(NotificationCategory.class);
  }
}
