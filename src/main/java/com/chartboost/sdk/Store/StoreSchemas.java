/*
 * Rules for the store's reply objects: BALANCES accepts any JSONObject, and a viewed or purchased
 * item needs a non-null "id".
 */
package com.chartboost.sdk.Store;

import com.chartboost.sdk.Libraries.JsonSchema;

/** The store's objects in the server's replies. */
final class StoreSchemas {
  private StoreSchemas() {}

  static final JsonSchema.Rule BALANCES = JsonSchema.objectOf(new JsonSchema.Field[] {});

  static final JsonSchema.Rule VIEW_ITEM =
      JsonSchema.objectOf(new JsonSchema.Field[] {JsonSchema.field("id", JsonSchema.anyValue())});

  static final JsonSchema.Rule PURCHASED_ITEM = VIEW_ITEM;
}
