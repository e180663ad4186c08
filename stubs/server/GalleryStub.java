package server;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stands in for the photo library of the car site (interfaces intf-piclib-gallery and intf-piclib-albums, and the
 * photo sets that the gallery's groups link to). Data: gallery.json, {"groups":[{"id","name",["cover"],"photos":[..]}],
 * "albums":[{"modelId","photos":[..]}]} with photo = {"id","name","desc","image":"/img/<name>.png"}.
 * GET /piclib/gallery            → {"groups":[{"id","cover","name","url"}]}, url = /piclib/photos/<id> of this server,
 *                                   cover = the group's cover or else its first photo
 * GET /piclib/photos/<groupId>   → {"photos":[{"id","desc","name","url","thumb"}]} (404 for an unknown group)
 * GET /piclib/albums?modelId=<m> → the same for the pictures of a car model (404 for an unknown model)
 * The thumbnail of "/img/x.png" is "/img/x-thumb.png"; ids are sent as strings, as the app reads them.
 */
class GalleryStub {
    static void register(final StubServer s) {
        s.handle("/piclib/gallery", new StubServer.Handler() {
            public void handle(StubServer.Request r) throws Exception {
                if (!r.path.isEmpty()) {
                    r.notFound();
                    return;
                }
                JSONArray groups = new JSONArray();
                for (JSONObject g : StubServer.items(s.readJson("gallery.json").getJSONArray("groups"))) {
                    JSONArray photos = g.getJSONArray("photos");
                    String cover = g.optString("cover", photos.length() > 0 ? photos.getJSONObject(0).getString("image") : "");
                    groups.put(new JSONObject().put("id", g.getString("id")).put("cover", s.url(cover))
                            .put("name", g.getString("name")).put("url", s.url("/piclib/photos/" + g.getString("id"))));
                }
                r.json(new JSONObject().put("groups", groups));
            }
        });
        s.handle("/piclib/photos/", new StubServer.Handler() {
            public void handle(StubServer.Request r) throws Exception {
                photos(s, r, "groups", "id", r.path);
            }
        });
        s.handle("/piclib/albums", new StubServer.Handler() {
            public void handle(StubServer.Request r) throws Exception {
                photos(s, r, "albums", "modelId", r.param("modelId", ""));
            }
        });
    }

    /** answers the photos of the item of data[list] whose key is id */
    static void photos(StubServer s, StubServer.Request r, String list, String key, String id) throws Exception {
        for (JSONObject item : StubServer.items(s.readJson("gallery.json").getJSONArray(list))) {
            if (item.getString(key).equals(id)) {
                JSONArray photos = new JSONArray();
                for (JSONObject p : StubServer.items(item.getJSONArray("photos"))) {
                    String image = p.getString("image");
                    photos.put(new JSONObject().put("id", p.getString("id")).put("desc", p.optString("desc"))
                            .put("name", p.optString("name")).put("url", s.url(image))
                            .put("thumb", s.url(image.replaceFirst("\\.png$", "-thumb.png"))));
                }
                r.json(new JSONObject().put("photos", photos));
                return;
            }
        }
        r.notFound();
    }
}
