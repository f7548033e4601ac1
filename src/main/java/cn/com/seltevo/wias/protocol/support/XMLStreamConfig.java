/*
 * Holds the fixed settings for one side of an xml stream: sender, version, language, the entity
 * namespace chosen from the source, and the stream namespace. Features are added after
 * construction through addFeature and kept in the order they were added.
 */
package cn.com.seltevo.wias.protocol.support;

import cn.com.seltevo.wias.protocol.XMLStream;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 configures of a xml stream service which created by service factory.

 */
public class XMLStreamConfig {

  private final List<XMLStreamFeature> features;

  private final String from;

  private final String version;

  private final String lang;

  private final String namespace;

  private final String streamNamespace;

  public XMLStreamConfig(String from, String version, String lang, XMLStream.Source source) {
    // A null source is rejected here, before the switch, which would otherwise throw
    // NullPointerException. Empty from, version or lang values are rejected too.
    if (source == null || StringUtils.isEmpty(from) || StringUtils.isEmpty(version) || StringUtils.isEmpty(lang)) {
      throw new IllegalArgumentException();
    }
    this.features = new ArrayList<XMLStreamFeature>();

    this.from = from;
    this.version = version;
    this.lang = lang;

    // ReceivingEntity gets the server namespace and SendingEntity the client namespace.
    switch (source) {
      case ReceivingEntity:
        this.namespace = XMLStream.ReceivingEntityXmlNs;
        break;
      case SendingEntity:
        this.namespace = XMLStream.SendingEntityXmlNs;
        break;
      default:
        throw new IllegalArgumentException();
    }

    this.streamNamespace = XMLStream.StreamNamespace;
  }

  /**
   * There is no duplicate check: adding the same name twice keeps both entries.
   */
  public void addFeature(String name, String namespace, boolean required) {
    XMLStreamFeature feature = new XMLStreamFeature(name, namespace, required);
    this.features.add(feature);
  }

  /**
   * Returns the internal list itself, so callers in the package or subclasses see later additions.
   */
  protected List<XMLStreamFeature> getFeatures() {
    return features;
  }

  public String getFrom() {
    return from;
  }

  public String getVersion() {
    return version;
  }

  public String getLang() {
    return lang;
  }

  public String getNamespace() {
    return namespace;
  }

  public String getStreamNamespace() {
    return streamNamespace;
  }
}
