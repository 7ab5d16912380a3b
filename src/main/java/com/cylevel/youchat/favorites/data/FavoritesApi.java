/*
 * Builds the three favorites endpoint calls (list, add and delete) as ApiRequest objects whose
 * parseResponse and handleError hooks are filled in here; callers run them with execute. Listing
 * turns the data.items array into Favorite objects through parseFavorite. Adding sends the form
 * fields written by putFavoriteFields, so both methods must use the same key names. Deleting sends
 * only the favorite id.
 */
package com.cylevel.youchat.favorites.data;

import com.cylevel.youchat.api.ApiError;
import com.cylevel.youchat.api.http.ApiRequest;
import com.cylevel.youchat.api.http.RequestFactory;
import com.cylevel.youchat.callback.ApiResult;
import com.cylevel.youchat.chat.data.local.FileState;
import com.cylevel.youchat.favorites.domain.Favorite;
import com.cylevel.youchat.favorites.domain.FavoriteItemType;
import com.cylevel.youchat.favorites.domain.file.FavoriteBuilder;
import com.squareup.okhttp.Request;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smackx.hoxt.packet.HttpMethod;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class FavoritesApi {
    /**
     * Shared by the three request builders; each call builds a form request from its own parameter
     * map.
     */
    private RequestFactory client = new RequestFactory();

    FavoritesApi() {
    }

    ApiRequest<List<Favorite>> fetchFavorites() {
        Map<String, String> params = new HashMap();
        // The GET sends an empty parameter map and reads the list from the response body.
        Request request = this.client.buildFormRequest(params, HttpMethod.GET, "https://api.messenger.example/v3/user/services/favorites");
        return new ApiRequest<List<Favorite>>(request) {
            @Override
            protected ApiResult<List<Favorite>> parseResponse(JSONObject response) throws JSONException {
                // A missing data object or items array throws JSONException out of parseResponse
                // and fails the whole parse, unlike a bad single item, which is skipped below.
                JSONArray favorites = response.getJSONObject("data").getJSONArray("items");
                List<Favorite> parsedFavorites = new ArrayList<>();
                for (int i = 0; i < favorites.length(); i++) {
                    Favorite favorite;
                    JSONObject jsonFavorite = favorites.getJSONObject(i);
                    // An item with a missing key, a lat or lng string that is not a number, or an
                    // unknown type code is dropped. The remaining items keep the server's order.
                    try {
                        favorite = parseFavorite(jsonFavorite);
                        if (favorite == null) {
                            continue;
                        }
                    } catch (JSONException | NumberFormatException e) {
                        continue;
                    }
                    parsedFavorites.add(favorite);
                }
                return new ApiResult<>(parsedFavorites);
            }

            // Reads the common keys fromJid, favId and createDate, taking createDate as
            // milliseconds for the Date, then reads the keys specific to the type. Returns null
            // for an unrecognized favType.
            private Favorite parseFavorite(JSONObject result) throws JSONException {
                Favorite favorite = null;
                FavoriteItemType type = FavoriteItemType.valueForCode(result.getString("favType"));
                if (type == null) {
                    return null;
                }
                FavoriteBuilder builder = new FavoriteBuilder(result.getString("fromJid"));
                builder.withIdAndDate(result.getString("favId"), new Date(result.getLong("createDate")));
                switch (type) {
                    case TEXT:
                        favorite = builder.createText(result.getString("text"));
                        break;
                    case IMAGE:
                        // Arguments the response does not carry are filled with empty strings.
                        favorite = builder.createImage("", result.getString("url"));
                        break;
                    case VIDEO:
                        favorite = builder.createVideo("", result.getString("url"), "");
                        break;
                    case AUDIO:
                        favorite = builder.createAudio("", result.getString("url"));
                        break;
                    case LOCATION:
                        // Coordinates arrive as strings, matching putFavoriteFields, which writes
                        // them with String.valueOf; for example 52.52 is sent as "52.52" and
                        // parsed back to 52.52.
                        favorite = builder.createLocation(
                            Double.parseDouble(result.getString("lat")),
                            Double.parseDouble(result.getString("lng")),
                            ""
                        );
                        break;
                    case FILE:
                        // Every listed file starts in the IDLE file state. fileToken is the key
                        // putFavoriteFields fills from the snapshot's authorization.
                        favorite = builder.createFile(
                            result.getString("fileName"),
                            result.getLong("fileSize"),
                            "",
                            result.getString("url"),
                            result.getString("fileType"),
                            FileState.IDLE,
                            result.getString("fileToken")
                        );
                        break;
                }
                // Stays null for a type that none of the cases covers, which the caller treats as
                // an item to skip.
                return favorite;
            }

            @Override
            protected boolean handleError(ApiError error) {
                return false;
            }
        };
    }

    /**
     * Posts the favorite's fields as a form; the response body is ignored and a success carries no
     * value.
     */
    ApiRequest<Void> addFavorite(Favorite favorite) {
        Map<String, String> params = new HashMap<>();
        putFavoriteFields(params, favorite);
        Request request = this.client.buildFormRequest(params, HttpMethod.POST, "https://api.messenger.example/v3/user/services/favorites");
        return new ApiRequest<Void>(request) {
            @Override
            protected ApiResult<Void> parseResponse(JSONObject response) {
                return new ApiResult<>(null);
            }

            @Override
            protected boolean handleError(ApiError error) {
                return false;
            }
        };
    }

    /**
     * Deletes by favId alone, the same id key that the add and list calls use.
     */
    ApiRequest<Void> removeFavorite(String uid) {
        Map<String, String> params = new HashMap<>();
        params.put("favId", uid);
        Request request = this.client.buildFormRequest(params, HttpMethod.DELETE, "https://api.messenger.example/v3/user/services/favorites");
        return new ApiRequest<Void>(request) {
            @Override
            protected ApiResult<Void> parseResponse(JSONObject response) {
                return new ApiResult<>(null);
            }

            @Override
            protected boolean handleError(ApiError error) {
                return false;
            }
        };
    }

    /**
     * Writes the keys parseFavorite reads back, so names here and there must match. Each case ends
     * by naming its last key and value in lastKey and lastValue.
     */
    private void putFavoriteFields(Map<String, String> target, Favorite favorite) {
        String lastValue;
        String lastKey;
        target.put("fromJid", favorite.getFrom());
        target.put("favId", favorite.getId());
        // This type code is the string FavoriteItemType.valueForCode maps back to a type when the
        // list is parsed.
        target.put("favType", favorite.toSnapshot().getType().getTypeCode());
        switch (favorite.toSnapshot().getType()) {
            case TEXT:
                lastKey = "text";
                lastValue = favorite.toSnapshot().getText();
                break;
            case IMAGE:
            case VIDEO:
            case AUDIO:
                lastKey = "url";
                lastValue = favorite.toSnapshot().getUrl();
                break;
            case LOCATION:
                // Latitude is written here directly; longitude is left for the shared put after
                // the switch.
                target.put("lat", String.valueOf(favorite.toSnapshot().getLatitude()));
                lastKey = "lng";
                lastValue = String.valueOf(favorite.toSnapshot().getLongitude());
                break;
            case FILE:
                // File favorites also send the url, the name, the MIME type as fileType and the
                // size as a decimal string, with fileToken written last.
                target.put("url", favorite.toSnapshot().getUrl());
                target.put("fileName", favorite.toSnapshot().getFileName());
                target.put("fileType", favorite.toSnapshot().getMimeType());
                target.put("fileSize", String.valueOf(favorite.toSnapshot().getSize()));
                lastKey = "fileToken";
                lastValue = favorite.toSnapshot().getAuthorization();
                break;
            // An unhandled type leaves only fromJid, favId and favType in the map.
            default:
                return;
        }
        target.put(lastKey, lastValue);
    }
}
