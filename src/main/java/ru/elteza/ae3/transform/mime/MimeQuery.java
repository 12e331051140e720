package ru.elteza.ae3.transform.mime;

import java.util.function.Function;

import ru.elteza.ae3.answer.ReplyAnswer;
import ru.elteza.ae3.base.BaseMap;
import ru.elteza.ae3.flow.AbstractMessageMutable;
import ru.elteza.ae3.serve.ServeRequest;

/**
 * Base for messages built from parsed headers; the headers become the message attributes. Event
 * type and protocol name are fixed values; the variant is that of the request line, MIME/0.9 when
 * the message has none. A message read from a connection is a request whose replies go to it.
 */
abstract class MimeQuery<T extends MimeQuery<T>> extends AbstractMessageMutable<T> implements ServeRequest<T> {

  private String verb;

  private String url;

  private String variant;

  private String sourceAddress;

  private Function<ReplyAnswer, Boolean> responseTarget;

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

    return this.variant == null
      ? "MIME/0.9"
      : this.variant;
  }

  @Override
  public String getResourceIdentifier() {

    return this.url;
  }

  @Override
  public String getResourcePrefix() {

    return "";
  }

  @Override
  public Function<ReplyAnswer, Boolean> getResponseTarget() {

    return this.responseTarget;
  }

  @Override
  public String getSourceAddress() {

    return this.sourceAddress;
  }

  @Override
  public String getVerb() {

    return this.verb;
  }

  @Override
  public String getTitle() {

    return null;
  }

  /** Takes the request line of the message and where its replies go. */
  final void setRequest(final String verb, final String url, final String variant, final String sourceAddress, final Function<ReplyAnswer, Boolean> responseTarget) {

    this.verb = verb;
    this.url = url;
    this.variant = variant;
    this.sourceAddress = sourceAddress;
    this.responseTarget = responseTarget;
  }

}
