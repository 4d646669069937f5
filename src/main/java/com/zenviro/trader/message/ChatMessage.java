/*
 * Represents one chat or notice message parsed from XML, together with client-side state: whether
 * it has been read, whether its state was set successfully, and the transfer action taken on it.
 * getCopyInstance duplicates the message, and getComparatorInstance sorts lists by publish time.
 */
package com.zenviro.trader.message;

import android.util.Log;

import java.util.Comparator;
import java.util.Date;
import java.util.UUID;

import org.w3c.dom.Node;

public class ChatMessage extends BMessage {

   public UUID Id;
   public Date PublishTime;
   public String Title;
   public String Content;
   /**
    * Defaults to Message until a Type node is parsed.
    */
   public TraderEnums.MessageType Type = TraderEnums.MessageType.Message;
   private boolean IsRead = false;
   private boolean setStateOK = false;
   private TraderEnums.MessageAction messageAction;

   public ChatMessage() {
   }

   @Override
   public boolean setValue(Node item) {
      // Unrecognised node names return false. IsRead may come from the XML and can be changed
      // later through setIsRead.
      boolean ret = true;
      String name = item.getNodeName();
      if(name.equals("Id")) {
         this.Id = MyDom.parseUUID(item);
      } else if(name.equals("PublishTime")) {
         this.PublishTime = MyDom.parseDate(item);
      } else if(name.equals("Title")) {
         this.Title = MyDom.getString(item);
      } else if(name.equals("Content")) {
         this.Content = MyDom.getString(item);
      } else if(name.equals("Type")) {
         this.Type = MyDom.parseEnumsType(item, TraderEnums.MessageType.class);
      } else if(name.equals("IsRead")) {
         this.IsRead = MyDom.parseBool(item);
      } else {
         ret = false;
      }

      return ret;
   }

   public UUID getId() {
      return this.Id;
   }

   public Date getPublishTime() {
      return this.PublishTime;
   }

   public String getTitle() {
      return this.Title;
   }

   public String getContent() {
      return this.Content;
   }

   public TraderEnums.MessageType getType() {
      return this.Type;
   }

   public ChatMessage getCopyInstance() {
      // Copies the parsed fields and both flags. messageAction is not copied, so the copy starts
      // with none. Id, PublishTime and the strings are shared references.
      ChatMessage ret = new ChatMessage();
      ret.Content = this.Content;
      ret.setStateOK = this.setStateOK;
      ret.Id = this.Id;
      ret.PublishTime = this.PublishTime;
      ret.Title = this.Title;
      ret.IsRead = this.IsRead;
      ret.Type = this.Type;
      return ret;
   }

   public String getTypeString() {
      Log.d("getTypeString", this.Type.toString());
      return this.Type.toString();
   }

   public boolean isSetStateOK() {
      return this.setStateOK;
   }

   public void setStateOK(boolean isOK) {
      this.setStateOK = isOK;
   }

   public boolean isRead() {
      return this.IsRead;
   }

   public void setIsRead(boolean hasRead) {
      this.IsRead = hasRead;
   }

   public String getTransferState() {
      // Returns "Accept" only for AcceptTransfer; any other action, including none set, gives
      // "Decline".
      return this.messageAction == TraderEnums.MessageAction.AcceptTransfer ? "Accept" : "Decline";
   }

   public TraderEnums.MessageAction getMessageAction() {
      return this.messageAction;
   }

   public void setMessageAction(TraderEnums.MessageAction messageAction) {
      this.messageAction = messageAction;
   }

   // Orders messages newest first.
   public static Comparator<ChatMessage> getComparatorInstance() {
      Comparator<ChatMessage> instance = new Comparator<ChatMessage>() {
         @Override
         public int compare(ChatMessage lhs, ChatMessage rhs) {
            // rhs is compared against lhs to reverse the natural date order. Both PublishTime
            // values must be non-null.
            return rhs.PublishTime.compareTo(lhs.PublishTime);
         }
      };
      return instance;
   }
}
