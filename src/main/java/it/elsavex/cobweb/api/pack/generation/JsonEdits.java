/*
 * Applies a list of JSON Pointer edits to a Gson document in order, with each edit returning the
 * document that the next edit receives. pointer splits a pointer string into unescaped tokens, and
 * Edit.apply walks all tokens but the last to reach the parent, then adds, replaces or removes at
 * the last token. Edits change the document in place, except that an empty path replaces the whole
 * document with a copy of the value.
 */
package it.elsavex.cobweb.api.pack.generation;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

final class JsonEdits {
    /**
     * Accepts "0" or digits with no leading zero, so "01" is rejected.
     */
    private static final Pattern ARRAY_INDEX = Pattern.compile("0|[1-9]\\d*");

    private JsonEdits() {
    }

    static JsonElement apply(JsonElement document, List<Edit> edits) {
        for (var edit : edits) {
            document = edit.apply(document);
        }
        return document;
    }

    static List<String> pointer(String pointer) {
        // The empty pointer refers to the whole document.
        if (pointer.isEmpty()) {
            return List.of();
        }
        if (!pointer.startsWith("/")) {
            throw new IllegalArgumentException("Invalid JSON Pointer " + pointer);
        }
        // The -1 limit keeps trailing empty tokens, so "/a/" gives ["a", ""]. For example,
        // "/a~1b/c~0" gives ["a/b", "c~"].
        return Arrays.stream(pointer.substring(1).split("/", -1)).map(JsonEdits::unescape).toList();
    }

    private static String unescape(String value) {
        var result = new StringBuilder();
        int index = 0;
        while (index < value.length()) {
            char character = value.charAt(index++);
            if (character != '~') {
                result.append(character);
            } else if (index == value.length()) {
                throw new IllegalArgumentException("Incomplete JSON Pointer escape");
            } else result.append(switch (value.charAt(index++)) {
                case '0' -> '~';
                case '1' -> '/';
                default -> throw new IllegalArgumentException("Invalid JSON Pointer escape in " + value);
            });
        }
        return result.toString();
    }

    enum Operation {
        ADD,
        REPLACE,
        REMOVE
    }

    record Edit(Operation operation, List<String> path, JsonElement value) {
        JsonElement apply(JsonElement document) {
            // A root ADD or REPLACE returns a copy of the value; a root REMOVE is rejected because
            // the result would have no document.
            if (this.path.isEmpty()) {
                if (this.operation == Operation.REMOVE) {
                    throw new IllegalArgumentException("A JSON rule must produce a complete document");
                }
                return this.value.deepCopy();
            }

            var parent = document;
            // Every intermediate token must already exist; child throws otherwise.
            for (int index = 0; index < this.path.size() - 1; index++) {
                parent = child(parent, this.path.get(index));
            }
            var key = this.path.getLast();
            if (parent.isJsonArray()) {
                var array = parent.getAsJsonArray();
                // Only ADD may use the array size or "-" to append. On a three-element array,
                // adding at "3" appends, but replacing at "3" throws.
                int position = index(array, key, this.operation == Operation.ADD);
                switch (this.operation) {
                    // Inserts through Gson's list view, so later elements shift right.
                    case ADD -> array.asList().add(position, this.value.deepCopy());
                    case REPLACE -> array.set(position, this.value.deepCopy());
                    case REMOVE -> array.remove(position);
                }
            } else if (parent.isJsonObject()) {
                var object = parent.getAsJsonObject();
                // REPLACE and REMOVE need an existing member, while ADD creates the member or
                // overwrites it.
                if (this.operation != Operation.ADD && !object.has(key)) {
                    throw new IllegalArgumentException("Missing JSON member " + key);
                }
                if (this.operation == Operation.REMOVE) {
                    object.remove(key);
                } else {
                    // The value is deep-copied so the document never shares elements with the
                    // edit, which may be applied again.
                    object.add(key, this.value.deepCopy());
                }
            } else {
                throw new IllegalArgumentException("JSON Pointer parent must be an object or array");
            }
            return document;
        }

        private static int index(JsonArray array, String key, boolean addition) {
            if (addition && "-".equals(key)) {
                return array.size();
            }
            if (ARRAY_INDEX.matcher(key).matches()) {
                // A number beyond int range makes parseInt throw NumberFormatException, which is
                // itself an IllegalArgumentException.
                int index = Integer.parseInt(key);
                if (index > array.size() || (!addition && index == array.size())) {
                    throw new IllegalArgumentException("JSON array index is out of range: " + key);
                }
                return index;
            }
            throw new IllegalArgumentException("Invalid JSON array index " + key);
        }

        private static JsonElement child(JsonElement parent, String key) {
            // Uses non-addition rules, so "-" or an index equal to the size is invalid in the
            // middle of a path.
            if (parent.isJsonArray()) {
                var array = parent.getAsJsonArray();
                return array.get(index(array, key, false));
            }
            if (parent.isJsonObject() && parent.getAsJsonObject().has(key)) {
                return parent.getAsJsonObject().get(key);
            }
            // Reached for a missing object member and for primitive or null parents.
            throw new IllegalArgumentException("Missing JSON member " + key);
        }
    }
}
