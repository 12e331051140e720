package ru.elteza.ae3.transform.mime;

import ru.elteza.ae3.base.BaseMap;
import ru.elteza.ae3.flow.AbstractMessageMutable;

/**
 * Base for messages built from parsed headers; the headers become the message attributes. Event
 * type, protocol name and variant are fixed values.
 */
abstract class MimeQuery<T extends MimeQuery<T>> extends AbstractMessageMutable<T> {

  protected MimeQuery(final BaseMap attributes) {

    super(attributes);
  }

  public String getEventTypeId() {

    return "PROTOCOL/MIME:MESSAGE";
  }

  public String getProtocolName() {

    return "MIME";
  }

  public String getProtocolVariant() {

    return "MIME/0.9";
  }

  @Override
  public String getTitle() {

    return null;
  }

}
