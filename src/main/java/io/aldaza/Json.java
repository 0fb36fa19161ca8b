package io.aldaza;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSyntaxException;

import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * A JSON object wrapper to abstract the underlying JsonObject provider.
 */
public class Json {
  private final JsonObject jsonObject;

  public Json() {
    this.jsonObject = new JsonObject();
  }

  public Json(Json rhs) {
    this.jsonObject = new JsonObject();
    // Shallow copy: nested elements are shared with rhs.
    for (Map.Entry<String, JsonElement> entry : rhs.jsonObject.entrySet()) {
      jsonObject.add(entry.getKey(), entry.getValue());
    }
  }

  private Json(JsonObject jsonObject) {
    this.jsonObject = jsonObject;
  }

  /**
   * Checks for key existence.
   *
   * @param key the key to check for.
   *
   * @return <code>true</code> if the key exists.
   */
  public boolean has(String key) {
    return jsonObject.has(key);
  }

  /**
   * Gets a value for a specific key.
   *
   * @param key the key to get the value.
   *
   * @return the value.
   */
  public Value get(String key) {
    // A missing key wraps null, and every conversion on that value then throws
    // NullPointerException.
    return new Value(jsonObject.get(key));
  }

  /**
   * Sets a number.
   *
   * @param key the key to set.
   * @param value the value to set.
   *
   * @return this.
   */
  public Json set(String key, int value) {
    jsonObject.add(key, new JsonPrimitive(value));
    return this;
  }

  /**
   * Sets a number.
   *
   * @param key the key to set.
   * @param value the value to set.
   *
   * @return this.
   */
  public Json set(String key, double value) {
    jsonObject.add(key, new JsonPrimitive(value));
    return this;
  }

  /**
   * Sets a string.
   *
   * @param key the key to set.
   * @param value the value to set.
   *
   * @return this.
   */
  public Json set(String key, String value) {
    jsonObject.add(key, new JsonPrimitive(value));
    return this;
  }

  /**
   * Sets a boolean.
   *
   * @param key the key to set.
   * @param value the value to set.
   *
   * @return this.
   */
  public Json set(String key, boolean value) {
    jsonObject.add(key, new JsonPrimitive(value));
    return this;
  }

  /**
   * Removes a property.
   *
   * @param key the key to remove.
   */
  public void remove(String key) {
    jsonObject.remove(key);
  }

  /**
   * Parses JSON.
   *
   * @param encoded the JSON formatted string to parse.
   * @return the parsed object.
   */
  public static Json parse(String encoded) {
    try {
      // Only a JSON object is accepted; other top-level values raise JsonSyntaxException.
      return new Json(new JsonParser().parse(encoded).getAsJsonObject());
    } catch (IllegalStateException e) {
      throw new JsonSyntaxException(e);
    }
  }

  /**
   * Parses UTF-8 data.
   *
   * @param utf8 the UTF-8 data to parse.
   * @return the parsed object.
   */
  public static Json parse(byte[] utf8) {
    return parse(new String(utf8, StandardCharsets.UTF_8));
  }

  /**
   * Encodes this object.
   *
   * @return the encoded string.
   */
  public String toEncoded() {
    return jsonObject.toString();
  }

  /**
   * Encodes this object.
   *
   * @return the encoded UTF-8 data.
   */
  public byte[] toUTF8() {
    return toEncoded().getBytes(StandardCharsets.UTF_8);
  }

  public class Value {
    private final JsonElement value;

    private Value(JsonElement value) {
      this.value = value;
    }

    /**
     * @return the value cast to an int.
     */
    public int toInt() {
      return value.getAsInt();
    }

    /**
     * @return the value cast to a long.
     */
    public long toLong() {
      return value.getAsLong();
    }

    /**
     * @return the value cast to a double.
     */
    public double toDouble() {
      return value.getAsDouble();
    }

    /**
     * @return the value cast to a bool.
     */
    public boolean toBoolean() {
      return value.getAsBoolean();
    }

    /**
     * @return the value cast to a string.
     */
    @Override
    public String toString() {
      // Fails on objects and arrays; only primitives can be read as strings.
      return value.getAsString();
    }

    /**
     * Check if is number
     *
     * @return a bool
     */
    public boolean isNumber() {
      // Throws IllegalStateException if the value is not a primitive.
      return value.getAsJsonPrimitive().isNumber();
    }

    /**
     * Check if is string
     *
     * @return a bool
     */
    public boolean isString() {
      return value.getAsJsonPrimitive().isString();
    }

    /**
     * Check if is boolean
     *
     * @return a bool
     */
    public boolean isBoolean() {
      return value.getAsJsonPrimitive().isBoolean();
    }

    @Override
    public boolean equals(Object value) {
      if (value instanceof Value) {
        // Two Values are equal only if they are the same instance; any other object is compared
        // with the wrapped element.
        return this == value;
      } else {
        return this.value.equals(value);
      }
    }
  }
}
