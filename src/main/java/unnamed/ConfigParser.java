/*
 * Reads the configuration XML with a pull reader in one forward pass and fills a new
 * AppConfiguration. parse walks the top-level sections and hands each one to a section parser.
 * Each section parser loops on advance and eventType until the END_TAG carrying its own element
 * name, then returns with the reader on that tag. Shared helpers handle the recurring pieces:
 * parseViewContainer and parseViewBody fill a ViewSpec, parseUrlParameters turns a URL element
 * into method, value and query, and parseColorHex and two small mappers turn attribute text into
 * numbers. Elements with a class attribute register their TextLayout in a static table while
 * parsing, and applyTextLayouts styles them only after the whole document is read.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

/**
 * Builds an AppConfiguration from the configuration XML in a single pass. Every method is static,
 * and the two text layout tables are static fields. Two parse calls must therefore not run at the
 * same time: the second replaces both tables while the first is still registering into them, and
 * layouts would be applied to targets of the wrong registry.
 */
public final class ConfigParser {

   // text layouts declared under <TextLayouts>, keyed by their class name
   private static Hashtable textLayouts = null;


   // text layouts of view elements waiting to be styled, keyed by the class name they refer to
   private static Hashtable textLayoutTargets = null;


   /**
    * Each call returns a new AppConfiguration. Every exception raised while reading is rethrown as
    * ActivationException: NumberFormatException from a numeric attribute, NullPointerException, or
    * IOException from the reader.
    */
   public static AppConfiguration parse(InputStream stream) throws ActivationException {
      // A new configuration object is built per call and returned only if the whole document
      // parses; on any failure the partly filled object is dropped and only the
      // ActivationException leaves the method.
      AppConfiguration config = new AppConfiguration();
      // Both tables are replaced before any reading, so class names registered or declared by an
      // earlier call are not matched in this one. Every registration and every TextLayouts
      // declaration made during this call lands in these two new instances.
      textLayouts = new Hashtable();
      textLayoutTargets = new Hashtable();

      try {
         XmlReader reader = new XmlReader();
         // The encoding is passed explicitly as UTF-8 rather than being left for the reader to
         // work out from the stream.
         reader.setInput(stream, "UTF-8");
         // parseRoot leaves the reader on the second start tag of the document. The loop below
         // advances before its first check, so that second tag is never compared against the
         // section names, and scanning resumes with whatever follows it.
         parseRoot(reader, config);

         int event;
         // Unrecognised start tags are not skipped as a whole. The loop keeps advancing event by
         // event, so their children are checked against the same section names. The loop ends only
         // at the END_TAG named DIGIPASS.
         do {
            reader.advance();
            event = reader.eventType();
            if(event == XmlPullParser.START_TAG) {
               String tag = reader.readTagName();
               // Each branch hands over the reader sitting on the section's start tag. The section
               // parser consumes events up to and including the END_TAG with the section's name,
               // so the next advance here continues after the section. Sections may therefore come
               // in any order, and a repeated section is parsed again into the same config object.
               if("RootDetection".equals(tag)) {
                  parsePolicyMessages(reader, config.getRootDetection());
               } else if("EULA".equals(tag)) {
                  parseEula(reader, config.getEula());
               } else if("MultiInstance".equals(tag)) {
                  // MultiInstance has no parser of its own; it reads only the enabled flag and
                  // then a View through the shared parseEnabledView.
                  parseEnabledView(reader, config.getMultiInstance());
               } else if("Activations".equals(tag)) {
                  parseActivations(reader, config.getActivations());
               } else if("Applications".equals(tag)) {
                  parseApplications(reader, config.getApplications());
               } else if("Notifications".equals(tag)) {
                  parseNotifications(reader, config.getNotifications());
               } else if("Settings".equals(tag)) {
                  parseSettings(reader, config.getSettings());
               } else if("General".equals(tag)) {
                  // General receives the whole config rather than one section, because when its
                  // element closes it pushes its settings into every section parsed up to that
                  // point.
                  parseGeneral(reader, config);
               } else if("BackwardCompatibility".equals(tag)) {
                  parseBackwardCompatibility(reader, config.getBackwardCompatibility());
               }
            }
         } while(event != XmlPullParser.END_TAG || !"DIGIPASS".equals(reader.readTagName()));

         // Applying layouts after the loop is what lets a class attribute refer to a TextLayout
         // declared in General either earlier or later in the document. Calling it before the loop
         // ends would miss registrations from sections that come after General. This is unlike
         // setDefaults, whose effect depends on document order.
         applyTextLayouts();
         return config;
      } catch (Exception e) {
         // The original exception stays attached as the cause. Its message is appended to the
         // fixed text; an exception with no message adds the text null, as string concatenation
         // does.
         throw new ActivationException("Unable to parse the XML file: " + e.getMessage(), e);
      }
   }

   /**
    * Called once, at the start of parse. The two nextStartTagName calls skip the first start tag
    * and stop on the second one. If the end tag that nextStartTagName watches for comes first,
    * that call returns null and leaves the reader on it.
    */
   private static void parseRoot(XmlReader reader, AppConfiguration config) throws IOException {
      nextStartTagName(reader);
      nextStartTagName(reader);

      for(int i = 0; i < reader.getAttributeCount(); ++i) {
         String attributeName = reader.getAttributeName(i);
         reader.getAttributeValue(i);
         if(!"locale".equals(attributeName)) {
            if(!"name".equals(attributeName)) {
               "icon".equals(attributeName);
            }
         }
      }

   }

   /**
    * The reader sits on the RootDetection start tag when this runs. policy is stored as raw text;
    * any other attribute is ignored.
    */
   private static void parsePolicyMessages(XmlReader reader, RootDetection policyMessages) throws IOException {
      for(int i = 0; i < reader.getAttributeCount(); ++i) {
         String attributeName = reader.getAttributeName(i);
         String attributeValue = reader.getAttributeValue(i);
         if("policy".equals(attributeName)) {
            policyMessages.setPolicy(attributeValue);
         }
      }

      // The policy attribute must be read before parseViewContainer, which moves the reader off
      // this element.
      parseViewContainer(reader, policyMessages);
   }

   /**
    * The reader sits on the EULA start tag. Attributes are read before parseViewContainer moves
    * the reader, for the same reason as in parsePolicyMessages.
    */
   private static void parseEula(XmlReader reader, EulaSettings eula) throws IOException {
      for(int i = 0; i < reader.getAttributeCount(); ++i) {
         String attributeName = reader.getAttributeName(i);
         String attributeValue = reader.getAttributeValue(i);
         // Boolean attributes here and throughout the file are true only for the exact text true:
         // True, TRUE or 1 all store false.
         if("enabled".equals(attributeName)) {
            eula.setEnabled("true".equals(attributeValue));
         } else if("fileName".equals(attributeName)) {
            eula.setFileName(attributeValue);
         } else if("class".equals(attributeName)) {
            // A class attribute does not style anything yet. It files the EULA's TextLayout under
            // that class name so that applyTextLayouts can apply the matching declared layout once
            // the document is done.
            registerTextLayout(attributeValue, eula.getTextLayout());
         }
      }

      parseViewContainer(reader, eula);
   }

   /**
    * Reads the top-level flags first, then the View and the ActivationsList items. Items are
    * appended to getActivations() in document order as MultiDeviceActivation, StandardActivation,
    * OnlineHelp, TextSeparator or OfflineHelp objects, and parseGeneral later tells them apart by
    * type.
    */
   private static void parseActivations(XmlReader reader, ActivationInfo activations) throws IOException {
      // Only these four attributes of the Activations element are read, and they are set before
      // any item is parsed. The item parts below call setDefaults with this same object, so the
      // flags are already in place when they do.
      for(int i = 0; i < reader.getAttributeCount(); ++i) {
         String attributeName = reader.getAttributeName(i);
         String attributeValue = reader.getAttributeValue(i);
         if("staticVector".equals(attributeName)) {
            activations.setStaticVector(attributeValue);
         } else if("splitPasswordInput".equals(attributeName)) {
            activations.setSplitPasswordInput("true".equals(attributeValue));
         } else if("useUserIdentifier".equals(attributeName)) {
            activations.setUseUserIdentifier("true".equals(attributeValue));
         } else if("replaceInstance".equals(attributeName)) {
            activations.setReplaceInstance("true".equals(attributeValue));
         }
      }

      int event;
      // Like every loop in this parser, this one ends only at the END_TAG with its own element's
      // name. An unknown child is not skipped as a block: its descendants are met one by one and
      // compared against the names handled here.
      do {
         reader.advance();
         event = reader.eventType();
         if(event == XmlPullParser.START_TAG) {
            String tag = reader.readTagName();
            if("View".equals(tag)) {
               // parseViewBody is called directly because the reader already sits on the View
               // start tag. parseViewContainer would advance one event first and read the wrong
               // element's attributes.
               parseViewBody(reader, activations);
            } else if("ActivationsList".equals(tag)) {
               int listEvent;
               do {
                  reader.advance();
                  listEvent = reader.eventType();
                  if(listEvent == XmlPullParser.START_TAG) {
                     String itemTag = reader.readTagName();
                     if("MultiDeviceActivation".equals(itemTag)) {
                        // Each MultiDeviceActivation gets its own MultiDeviceActivation. It is
                        // appended to the list only after the END_TAG named MultiDeviceActivation has
                        // been reached.
                        MultiDeviceActivation multiDevice = new MultiDeviceActivation();

                        // Only id is read from the item element, and it becomes the entry's name.
                        // Two items with the same id are both appended.
                        for(int i = 0; i < reader.getAttributeCount(); ++i) {
                           String attributeName = reader.getAttributeName(i);
                           String attributeValue = reader.getAttributeValue(i);
                           if("id".equals(attributeName)) {
                              multiDevice.setName(attributeValue);
                           }
                        }

                        // An empty item element skips the child loop entirely, so the entry is
                        // appended with its name and nothing else filled in: no menu item values,
                        // no parts, not active.
                        if(!reader.isEmpty()) {
                           int itemEvent;
                           do {
                              reader.advance();
                              itemEvent = reader.eventType();
                              if(itemEvent == XmlPullParser.START_TAG) {
                                 String childTag = reader.readTagName();
                                 if("MenuItem".equals(childTag)) {
                                    // MenuItem sets the entry's value and icon as present, and
                                    // registers its TextLayout when it has a class attribute.
                                    parseIconItem(reader, multiDevice.getMenuItem());
                                 } else if("LicenseActivation".equals(childTag)) {
                                    // setDefaults receives the Activations section object before
                                    // this element's own attributes are read. The two password
                                    // flags below are therefore set after that call on the same
                                    // license object.
                                    multiDevice.getLicenseActivation().setDefaults(activations);
                                    LicenseActivation license = multiDevice.getLicenseActivation();

                                    for(int i = 0; i < reader.getAttributeCount(); ++i) {
                                       String attributeName = reader.getAttributeName(i);
                                       String attributeValue = reader.getAttributeValue(i);
                                       if("useActivationPassword".equals(attributeName)) {
                                          license.setUseActivationPassword("true".equals(attributeValue));
                                       } else if("checksumOnActivationPassword".equals(attributeName)) {
                                          license.setChecksumOnActivationPassword("true".equals(attributeValue));
                                       }
                                    }

                                    // A LicenseActivation with no children keeps its online choice
                                    // as it was and reads no View.
                                    if(!reader.isEmpty()) {
                                       int licenseEvent;
                                       do {
                                          reader.advance();
                                          licenseEvent = reader.eventType();
                                          if(licenseEvent == XmlPullParser.START_TAG) {
                                             String licenseTag = reader.readTagName();
                                             if("OnlineLicenseActivation".equals(licenseTag)) {
                                                // setOnline reflects whichever of
                                                // OnlineLicenseActivation and
                                                // OfflineLicenseActivation comes last. If both
                                                // appear, the later one decides, though attributes
                                                // set on the other part stay on that part.
                                                license.setOnline(true);
                                                OnlineLicenseActivation onlineLicense = license.getOnlineLicense();

                                                for(int i = 0; i < reader.getAttributeCount(); ++i) {
                                                   String attributeName = reader.getAttributeName(i);
                                                   String attributeValue = reader.getAttributeValue(i);
                                                   if("useRegistrationIdentifier".equals(attributeName)) {
                                                      onlineLicense.setUseRegistrationIdentifier("true".equals(attributeValue));
                                                   } else if("useAuthorizationCode".equals(attributeName)) {
                                                      onlineLicense.setUseAuthorizationCode("true".equals(attributeValue));
                                                   } else if("checksumOnAuthorizationCode".equals(attributeName)) {
                                                      onlineLicense.setChecksumOnAuthorizationCode("true".equals(attributeValue));
                                                   } else if("inputType".equals(attributeName)) {
                                                      // inputType and imageFormat are turned into small
                                                      // integers by parseInputTypeValue and
                                                      // parseCodeFormat. Text neither mapper knows,
                                                      // including a misspelling, ends up as 2.
                                                      onlineLicense.setInputType(parseInputTypeValue(attributeValue));
                                                   } else if("imageFormat".equals(attributeName)) {
                                                      onlineLicense.setImageFormat(parseCodeFormat(attributeValue));
                                                   }
                                                }

                                                // Only URL children are looked at, and the URL fills
                                                // the online license's own template. The loop ends
                                                // at the END_TAG named OnlineLicenseActivation.
                                                if(!reader.isEmpty()) {
                                                   int urlEvent;
                                                   do {
                                                      reader.advance();
                                                      urlEvent = reader.eventType();
                                                      if(urlEvent == XmlPullParser.START_TAG && "URL".equals(reader.readTagName())) {
                                                         parseUrlParameters(reader, onlineLicense.getUrl());
                                                      }
                                                   } while(urlEvent != XmlPullParser.END_TAG || !"OnlineLicenseActivation".equals(reader.readTagName()));
                                                }
                                             } else if("OfflineLicenseActivation".equals(licenseTag)) {
                                                // OfflineLicenseActivation reads only imageFormat
                                                // and has no child loop. Any children it has are met
                                                // by the enclosing LicenseActivation loop and
                                                // compared against that loop's names, so a View
                                                // nested inside it is parsed into the license
                                                // itself.
                                                license.setOnline(false);
                                                OfflineLicenseActivation offlineLicense = license.getOfflineLicense();

                                                for(int i = 0; i < reader.getAttributeCount(); ++i) {
                                                   String attributeName = reader.getAttributeName(i);
                                                   String attributeValue = reader.getAttributeValue(i);
                                                   if("imageFormat".equals(attributeName)) {
                                                      offlineLicense.setImageFormat(parseCodeFormat(attributeValue));
                                                   }
                                                }
                                             } else if("View".equals(licenseTag)) {
                                                parseViewBody(reader, license);
                                             }
                                          }
                                       } while(licenseEvent != XmlPullParser.END_TAG || !"LicenseActivation".equals(reader.readTagName()));
                                    }
                                 } else if("InstanceActivation".equals(childTag)) {
                                    // Unlike LicenseActivation, no attributes are read from the
                                    // InstanceActivation element. Only its children set the
                                    // instance part after setDefaults has run.
                                    multiDevice.getInstanceActivation().setDefaults(activations);
                                    InstanceActivation instance = multiDevice.getInstanceActivation();
                                    if(!reader.isEmpty()) {
                                       int instanceEvent;
                                       do {
                                          reader.advance();
                                          instanceEvent = reader.eventType();
                                          if(instanceEvent == XmlPullParser.START_TAG) {
                                             String instanceTag = reader.readTagName();
                                             if("OnlineInstanceActivation".equals(instanceTag)) {
                                                instance.setOnline(true);
                                                OnlineInstanceActivation onlineInstance = instance.getOnlineInstance();
                                                if(!reader.isEmpty()) {
                                                   int urlEvent;
                                                   do {
                                                      reader.advance();
                                                      urlEvent = reader.eventType();
                                                      if(urlEvent == XmlPullParser.START_TAG && "URL".equals(reader.readTagName())) {
                                                         // The URL child of OnlineInstanceActivation fills
                                                         // the instance's request template.
                                                         // OnlineInstanceActivation itself reads no
                                                         // attributes.
                                                         parseUrlParameters(reader, onlineInstance.getRequest());
                                                      }
                                                   } while(urlEvent != XmlPullParser.END_TAG || !"OnlineInstanceActivation".equals(reader.readTagName()));
                                                }
                                             } else if("OfflineInstanceActivation".equals(instanceTag)) {
                                                instance.setOnline(false);
                                                OfflineInstanceActivation offlineInstance = instance.getOfflineInstance();

                                                for(int i = 0; i < reader.getAttributeCount(); ++i) {
                                                   String attributeName = reader.getAttributeName(i);
                                                   String attributeValue = reader.getAttributeValue(i);
                                                   if("imageFormat".equals(attributeName)) {
                                                      offlineInstance.setImageFormat(parseCodeFormat(attributeValue));
                                                   } else if("responsePattern".equals(attributeName)) {
                                                      // The presence of responsePattern is enough to
                                                      // enable the pattern, whatever text it holds.
                                                      // Without the attribute, the enabled flag is not
                                                      // touched.
                                                      offlineInstance.setResponsePatternEnabled(true);
                                                      offlineInstance.setResponsePattern(attributeValue);
                                                   } else if("centered".equals(attributeName)) {
                                                      offlineInstance.setCentered("true".equals(attributeValue));
                                                   }
                                                }
                                             } else if("View".equals(instanceTag)) {
                                                parseViewBody(reader, instance);
                                             }
                                          }
                                       } while(instanceEvent != XmlPullParser.END_TAG || !"InstanceActivation".equals(reader.readTagName()));
                                    }
                                 } else if("ExtraActivationData".equals(childTag)) {
                                    // ExtraActivationData gets the section defaults, and then
                                    // parseExtraActivationData reads only its View child.
                                    multiDevice.getExtraActivationData().setDefaults(activations);
                                    parseExtraActivationData(reader, multiDevice.getExtraActivationData());
                                 } else if("PostActivation".equals(childTag)) {
                                    // An entry is marked active only by having a PostActivation
                                    // child. Without one, setActive is never called for it during
                                    // parsing.
                                    multiDevice.setActive(true);
                                    multiDevice.getPostActivation().setDefaults(activations);
                                    parsePostActivation(reader, multiDevice.getPostActivation());
                                 }
                              }
                           } while(itemEvent != XmlPullParser.END_TAG || !"MultiDeviceActivation".equals(reader.readTagName()));
                        }

                        // The entry is added only after its END_TAG, or at once if the element is
                        // empty. The list order therefore matches the order of items in the
                        // document.
                        activations.getActivations().add(multiDevice);
                     } else if("StandardActivation".equals(itemTag)) {
                        // StandardActivation follows the MultiDeviceActivation pattern, with a
                        // single ActivationData part in place of the license and instance parts.
                        StandardActivation standard = new StandardActivation();

                        for(int i = 0; i < reader.getAttributeCount(); ++i) {
                           String attributeName = reader.getAttributeName(i);
                           String attributeValue = reader.getAttributeValue(i);
                           if("id".equals(attributeName)) {
                              standard.setName(attributeValue);
                           }
                        }

                        if(!reader.isEmpty()) {
                           int itemEvent;
                           do {
                              reader.advance();
                              itemEvent = reader.eventType();
                              if(itemEvent == XmlPullParser.START_TAG) {
                                 String childTag = reader.readTagName();
                                 if("MenuItem".equals(childTag)) {
                                    parseIconItem(reader, standard.getMenuItem());
                                 } else if("ActivationData".equals(childTag)) {
                                    // As for the license part, setDefaults with the section object
                                    // comes first, and the two password flags from this element
                                    // are set after it.
                                    standard.getActivationData().setDefaults(activations);
                                    ActivationData activationData = standard.getActivationData();

                                    for(int i = 0; i < reader.getAttributeCount(); ++i) {
                                       String attributeName = reader.getAttributeName(i);
                                       String attributeValue = reader.getAttributeValue(i);
                                       if("useActivationPassword".equals(attributeName)) {
                                          activationData.setUseActivationPassword("true".equals(attributeValue));
                                       } else if("checksumOnActivationPassword".equals(attributeName)) {
                                          activationData.setChecksumOnActivationPassword("true".equals(attributeValue));
                                       }
                                    }

                                    if(!reader.isEmpty()) {
                                       int dataEvent;
                                       do {
                                          reader.advance();
                                          dataEvent = reader.eventType();
                                          if(dataEvent == XmlPullParser.START_TAG) {
                                             String dataTag = reader.readTagName();
                                             if("OnlineActivationData".equals(dataTag)) {
                                                // OnlineActivationData accepts an advanced flag in
                                                // addition to the attributes the online license
                                                // reads. Its URL child fills the registration
                                                // request rather than a plain url.
                                                activationData.setOnline(true);
                                                OnlineActivationData onlineData = activationData.getOnlineData();

                                                for(int i = 0; i < reader.getAttributeCount(); ++i) {
                                                   String attributeName = reader.getAttributeName(i);
                                                   String attributeValue = reader.getAttributeValue(i);
                                                   if("advanced".equals(attributeName)) {
                                                      onlineData.setAdvanced("true".equals(attributeValue));
                                                   } else if("useRegistrationIdentifier".equals(attributeName)) {
                                                      onlineData.setUseRegistrationIdentifier("true".equals(attributeValue));
                                                   } else if("useAuthorizationCode".equals(attributeName)) {
                                                      onlineData.setUseAuthorizationCode("true".equals(attributeValue));
                                                   } else if("checksumOnAuthorizationCode".equals(attributeName)) {
                                                      onlineData.setChecksumOnAuthorizationCode("true".equals(attributeValue));
                                                   } else if("inputType".equals(attributeName)) {
                                                      onlineData.setInputType(parseInputTypeValue(attributeValue));
                                                   } else if("imageFormat".equals(attributeName)) {
                                                      onlineData.setImageFormat(parseCodeFormat(attributeValue));
                                                   }
                                                }

                                                if(!reader.isEmpty()) {
                                                   int urlEvent;
                                                   do {
                                                      reader.advance();
                                                      urlEvent = reader.eventType();
                                                      if(urlEvent == XmlPullParser.START_TAG && "URL".equals(reader.readTagName())) {
                                                         parseUrlParameters(reader, onlineData.getRegistrationRequest());
                                                      }
                                                   } while(urlEvent != XmlPullParser.END_TAG || !"OnlineActivationData".equals(reader.readTagName()));
                                                }
                                             } else if("OfflineActivationData".equals(dataTag)) {
                                                // OfflineActivationData reads attributes only and
                                                // has no child loop of its own, so any children it
                                                // has are handled by the enclosing ActivationData
                                                // loop.
                                                activationData.setOnline(false);
                                                OfflineActivationData offlineData = activationData.getOfflineData();

                                                for(int i = 0; i < reader.getAttributeCount(); ++i) {
                                                   String attributeName = reader.getAttributeName(i);
                                                   String attributeValue = reader.getAttributeValue(i);
                                                   if("displayImageContent".equals(attributeName)) {
                                                      offlineData.setDisplayImageContent("true".equals(attributeValue));
                                                   } else if("useERC".equals(attributeName)) {
                                                      offlineData.setUseErc("true".equals(attributeValue));
                                                   } else if("inputType".equals(attributeName)) {
                                                      offlineData.setInputType(parseInputTypeValue(attributeValue));
                                                   } else if("imageFormat".equals(attributeName)) {
                                                      offlineData.setImageFormat(parseCodeFormat(attributeValue));
                                                   }
                                                }
                                             } else if("View".equals(dataTag)) {
                                                parseViewBody(reader, activationData);
                                             }
                                          }
                                       } while(dataEvent != XmlPullParser.END_TAG || !"ActivationData".equals(reader.readTagName()));
                                    }
                                 } else if("ExtraActivationData".equals(childTag)) {
                                    standard.getExtraActivationData().setDefaults(activations);
                                    parseExtraActivationData(reader, standard.getExtraActivationData());
                                 } else if("PostActivation".equals(childTag)) {
                                    // As in the multi-device branch, a PostActivation child is
                                    // what marks the entry active. Both calls finish before
                                    // parsePostActivation reads the element.
                                    standard.getPostActivation().setDefaults(activations);
                                    standard.setActive(true);
                                    parsePostActivation(reader, standard.getPostActivation());
                                 }
                              }
                           } while(itemEvent != XmlPullParser.END_TAG || !"StandardActivation".equals(reader.readTagName()));
                        }

                        activations.getActivations().add(standard);
                     } else if("OnlineHelp".equals(itemTag)) {
                        // OnlineHelp reads no attributes of its own and gets no setDefaults call
                        // here. Only its MenuItem and URL children fill it; an empty element is
                        // appended unfilled.
                        OnlineHelp onlineHelp = new OnlineHelp();
                        if(!reader.isEmpty()) {
                           int itemEvent;
                           do {
                              reader.advance();
                              itemEvent = reader.eventType();
                              if(itemEvent == XmlPullParser.START_TAG) {
                                 String childTag = reader.readTagName();
                                 if("MenuItem".equals(childTag)) {
                                    parseIconItem(reader, onlineHelp.getMenuItem());
                                 } else if("URL".equals(childTag)) {
                                    parseUrlParameters(reader, onlineHelp.getUrl());
                                 }
                              }
                           } while(itemEvent != XmlPullParser.END_TAG || !"OnlineHelp".equals(reader.readTagName()));
                        }

                        activations.getActivations().add(onlineHelp);
                     } else if("TextSeparator".equals(itemTag)) {
                        // TextSeparator and OfflineHelp share parseTextSeparator. OfflineHelp is
                        // passed where a TextSeparator is expected, so it is handled through that
                        // type.
                        TextSeparator textSeparator = new TextSeparator();
                        parseTextSeparator(reader, textSeparator);
                        activations.getActivations().add(textSeparator);
                     } else if("OfflineHelp".equals(itemTag)) {
                        OfflineHelp offlineHelp = new OfflineHelp();
                        parseTextSeparator(reader, offlineHelp);
                        activations.getActivations().add(offlineHelp);
                     }
                  }
               } while(listEvent != XmlPullParser.END_TAG || !"ActivationsList".equals(reader.readTagName()));
            }
         }
      } while(event != XmlPullParser.END_TAG || !"Activations".equals(reader.readTagName()));

   }

   /**
    * Only View children matter here; any other child is walked through. An empty element leaves
    * the part as its caller's setDefaults call left it.
    */
   private static void parseExtraActivationData(XmlReader reader, ErrorMessages extraData) throws IOException {
      if(!reader.isEmpty()) {
         int event;
         do {
            reader.advance();
            event = reader.eventType();
            if(event == XmlPullParser.START_TAG && "View".equals(reader.readTagName())) {
               parseViewBody(reader, extraData);
            }
         } while(event != XmlPullParser.END_TAG || !"ExtraActivationData".equals(reader.readTagName()));

      }
   }

   /**
    * binding follows the exact-true rule. cryptoAppIndex must be a decimal integer: text such as
    * 2a throws NumberFormatException, which parse reports as ActivationException.
    */
   private static void parsePostActivation(XmlReader reader, PostActivation postActivation) throws IOException {
      for(int i = 0; i < reader.getAttributeCount(); ++i) {
         String attributeName = reader.getAttributeName(i);
         String attributeValue = reader.getAttributeValue(i);
         if("binding".equals(attributeName)) {
            postActivation.setBinding("true".equals(attributeValue));
         } else if("cryptoAppIndex".equals(attributeName)) {
            postActivation.setCryptoAppIndex(Integer.parseInt(attributeValue));
         }
      }

      if(!reader.isEmpty()) {
         int event;
         do {
            reader.advance();
            event = reader.eventType();
            if(event == XmlPullParser.START_TAG) {
               String tag = reader.readTagName();
               // As in the activation parts, whichever of OnlinePostActivation and
               // OfflinePostActivation comes last decides the online flag.
               if("OnlinePostActivation".equals(tag)) {
                  postActivation.setOnline(true);
                  OnlinePostActivation onlinePost = postActivation.getOnlinePost();

                  for(int i = 0; i < reader.getAttributeCount(); ++i) {
                     String attributeName = reader.getAttributeName(i);
                     String attributeValue = reader.getAttributeValue(i);
                     if("destroyOnFailure".equals(attributeName)) {
                        onlinePost.setDestroyOnFailure("true".equals(attributeValue));
                     } else if("displayMessageOnSuccess".equals(attributeName)) {
                        onlinePost.setDisplayMessageOnSuccess("true".equals(attributeValue));
                     }
                  }

                  // The online post-activation request comes from a URL child. Without children,
                  // only destroyOnFailure and displayMessageOnSuccess are set.
                  if(!reader.isEmpty()) {
                     int urlEvent;
                     do {
                        reader.advance();
                        urlEvent = reader.eventType();
                        if(urlEvent == XmlPullParser.START_TAG && "URL".equals(reader.readTagName())) {
                           parseUrlParameters(reader, onlinePost.getRequest());
                        }
                     } while(urlEvent != XmlPullParser.END_TAG || !"OnlinePostActivation".equals(reader.readTagName()));
                  }
               } else if("OfflinePostActivation".equals(tag)) {
                  postActivation.setOnline(false);
                  OfflinePostActivation offlinePost = postActivation.getOfflinePost();

                  for(int i = 0; i < reader.getAttributeCount(); ++i) {
                     String attributeName = reader.getAttributeName(i);
                     String attributeValue = reader.getAttributeValue(i);
                     if("displaySerialNumber".equals(attributeName)) {
                        offlinePost.setDisplaySerialNumber("true".equals(attributeValue));
                     } else if("responsePattern".equals(attributeName)) {
                        // responsePattern and hostCodePattern each switch on their own enabled
                        // flag just by being present, independent of one another.
                        offlinePost.setResponsePatternEnabled(true);
                        offlinePost.setResponsePattern(attributeValue);
                     } else if("hostCodePattern".equals(attributeName)) {
                        offlinePost.setHostCodePatternEnabled(true);
                        offlinePost.setHostCodePattern(attributeValue);
                     } else if("centered".equals(attributeName)) {
                        offlinePost.setCentered("true".equals(attributeValue));
                     }
                  }
               } else if("View".equals(tag)) {
                  parseViewBody(reader, postActivation);
               }
            }
         } while(event != XmlPullParser.END_TAG || !"PostActivation".equals(reader.readTagName()));

      }
   }

   /**
    * Notifications are enabled by the element's presence alone, before its content is read. There
    * is no isEmpty check; the loop runs until the END_TAG named Notifications.
    */
   private static void parseNotifications(XmlReader reader, Notifications notifications) throws IOException {
      notifications.setEnabled(true);

      int event;
      do {
         reader.advance();
         event = reader.eventType();
         if(event == XmlPullParser.START_TAG) {
            String tag = reader.readTagName();
            if("View".equals(tag)) {
               parseViewBody(reader, notifications);
            } else if("NotificationRegistration".equals(tag)) {
               // An optional first URL child is the registration request. As for TransactionList,
               // parseViewContainer then works from the next start tag.
               if("URL".equals(nextStartTagName(reader))) {
                  parseUrlParameters(reader, notifications.getRequest());
                  nextStartTagName(reader);
               }
               // The registration view is filled on a separate object from notifications itself,
               // which takes its own View through the branch above.
               parseViewContainer(reader, notifications.getRegistration());
            } else if("NotificationsList".equals(tag)) {
               int listEvent;
               do {
                  reader.advance();
                  listEvent = reader.eventType();
                  // Only TransactionDataSigningAction children of NotificationsList are kept. Each
                  // one gets notifications as its parent before parsing and is appended in
                  // document order. parseGeneral later casts every entry of this list to
                  // ActionRecord, which holds because nothing else is added here.
                  if(listEvent == XmlPullParser.START_TAG && "TransactionDataSigningAction".equals(reader.readTagName())) {
                     ActionRecord signingAction = new ActionRecord();
                     signingAction.setParent(notifications);
                     parseTransactionSigning(reader, signingAction);
                     notifications.getTransactionActions().add(signingAction);
                  }
               } while(listEvent != XmlPullParser.END_TAG || !"NotificationsList".equals(reader.readTagName()));
            }
         }
      } while(event != XmlPullParser.END_TAG || !"Notifications".equals(reader.readTagName()));

   }

   /**
    * Same section shape as Activations: a View plus an ActionsList whose items are appended to
    * getActions() in document order. Several item kinds also record their list position in an
    * index on applications.
    */
   private static void parseApplications(XmlReader reader, ActionList applications) throws IOException {
      int event;
      do {
         reader.advance();
         event = reader.eventType();
         if(event == XmlPullParser.START_TAG) {
            String tag = reader.readTagName();
            if("View".equals(tag)) {
               parseViewBody(reader, applications);
            } else if("ActionsList".equals(tag)) {
               for(int i = 0; i < reader.getAttributeCount(); ++i) {
                  String attributeName = reader.getAttributeName(i);
                  String attributeValue = reader.getAttributeValue(i);
                  if("launchAtStartup".equals(attributeName)) {
                     // launchAtStartup is stored as raw text from the ActionsList element, before
                     // any item is read.
                     applications.setLaunchAtStartup(attributeValue);
                  }
               }

               int listEvent;
               do {
                  reader.advance();
                  listEvent = reader.eventType();
                  if(listEvent == XmlPullParser.START_TAG) {
                     String itemTag = reader.readTagName();
                     if("Action".equals(itemTag)) {
                        Action action = new Action();
                        action.setParent(applications);

                        // Action attributes are read from the Action start tag; the action's
                        // parent is already set at this point.
                        for(int i = 0; i < reader.getAttributeCount(); ++i) {
                           String attributeName = reader.getAttributeName(i);
                           String attributeValue = reader.getAttributeValue(i);
                           if("id".equals(attributeName)) {
                              action.setId(attributeValue);
                           } else if("cryptoAppIndex".equals(attributeName)) {
                              // The presence of cryptoAppIndex is what enables the crypto app. Its
                              // value must be a decimal integer, or the whole parse fails.
                              action.setCryptoAppEnabled(true);
                              action.setCryptoAppIndex(Integer.parseInt(attributeValue));
                           } else if("generateResponseWithScore".equals(attributeName)) {
                              action.setGenerateResponseWithScore("true".equals(attributeValue));
                           }
                        }

                        if(!reader.isEmpty()) {
                           int actionEvent;
                           do {
                              reader.advance();
                              actionEvent = reader.eventType();
                              if(actionEvent == XmlPullParser.START_TAG) {
                                 String childTag = reader.readTagName();
                                 if("InputData".equals(childTag)) {
                                    // InputData's attributes go onto the action itself, not onto a
                                    // separate object. Its InputDTF children each fill one slot of
                                    // the action's array.
                                    for(int i = 0; i < reader.getAttributeCount(); ++i) {
                                       String attributeName = reader.getAttributeName(i);
                                       String attributeValue = reader.getAttributeValue(i);
                                       if("inputType".equals(attributeName)) {
                                          action.setInputType(parseInputTypeValue(attributeValue));
                                       } else if("displayImageContent".equals(attributeName)) {
                                          action.setDisplayImageContent("true".equals(attributeValue));
                                       } else if("imageFormat".equals(attributeName)) {
                                          action.setImageFormat(parseCodeFormat(attributeValue));
                                       }
                                    }

                                    if(!reader.isEmpty()) {
                                       int inputEvent;
                                       do {
                                          reader.advance();
                                          inputEvent = reader.eventType();
                                          if(inputEvent == XmlPullParser.START_TAG) {
                                             String inputTag = reader.readTagName();
                                             // Only these eight names are recognised. Any other
                                             // child of InputData, such as an InputDTF9, is walked
                                             // through without effect.
                                             if("InputDTF1".equals(inputTag)) {
                                                parseInputDtf(reader, action, 1);
                                             } else if("InputDTF2".equals(inputTag)) {
                                                parseInputDtf(reader, action, 2);
                                             } else if("InputDTF3".equals(inputTag)) {
                                                parseInputDtf(reader, action, 3);
                                             } else if("InputDTF4".equals(inputTag)) {
                                                parseInputDtf(reader, action, 4);
                                             } else if("InputDTF5".equals(inputTag)) {
                                                parseInputDtf(reader, action, 5);
                                             } else if("InputDTF6".equals(inputTag)) {
                                                parseInputDtf(reader, action, 6);
                                             } else if("InputDTF7".equals(inputTag)) {
                                                parseInputDtf(reader, action, 7);
                                             } else if("InputDTF8".equals(inputTag)) {
                                                parseInputDtf(reader, action, 8);
                                             }
                                          }
                                       } while(inputEvent != XmlPullParser.END_TAG || !"InputData".equals(reader.readTagName()));
                                    }
                                 } else if("OutputData".equals(childTag)) {
                                    // OutputData goes through parseDisplayOptions, which may also
                                    // read a validation message from its first child.
                                    parseDisplayOptions(reader, action.getOutputData());
                                 } else if("View".equals(childTag)) {
                                    parseViewBody(reader, action);
                                 }
                              }
                           } while(actionEvent != XmlPullParser.END_TAG || !"Action".equals(reader.readTagName()));
                        }

                        applications.getActions().add(action);
                     } else if("TransactionDataSigningAction".equals(itemTag)) {
                        // The signing action gets applications as its parent before parsing, just
                        // as signing actions under NotificationsList get notifications.
                        ActionRecord signingAction = new ActionRecord();
                        signingAction.setParent(applications);
                        parseTransactionSigning(reader, signingAction);
                        // The index is taken before the add, so it equals the position the action
                        // lands at: with three entries already in the list, it records 3 and the
                        // action becomes entry 3. A second TransactionDataSigningAction overwrites
                        // the index with its own position.
                        applications.setTransactionIndex(applications.getActions().size());
                        applications.getActions().add(signingAction);
                     } else if("SecureChannelAction".equals(itemTag)) {
                        SecureChannelAction secureChannel = new SecureChannelAction();
                        secureChannel.setParent(applications);

                        for(int i = 0; i < reader.getAttributeCount(); ++i) {
                           String attributeName = reader.getAttributeName(i);
                           String attributeValue = reader.getAttributeValue(i);
                           if("activationId".equals(attributeName)) {
                              secureChannel.setActivationId(attributeValue);
                           } else if("id".equals(attributeName)) {
                              secureChannel.setId(attributeValue);
                           } else if("imageFormat".equals(attributeName)) {
                              secureChannel.setImageFormat(parseCodeFormat(attributeValue));
                           } else if("responsePattern".equals(attributeName)) {
                              secureChannel.setResponsePatternEnabled(true);
                              secureChannel.setResponsePattern(attributeValue);
                           } else if("timeout".equals(attributeName)) {
                              secureChannel.setTimeout(Integer.parseInt(attributeValue));
                           } else if("generateResponseWithScore".equals(attributeName)) {
                              secureChannel.setGenerateResponseWithScore("true".equals(attributeValue));
                           }
                        }

                        // Attributes are read first, while the reader is on the
                        // SecureChannelAction start tag; parseViewContainer then moves on to the
                        // View. timeout must be a decimal integer.
                        parseViewContainer(reader, secureChannel);
                        // Recorded just before the add, like the transaction index: the value is
                        // the position this action takes. A later SecureChannelAction replaces it.
                        applications.setSecureChannelIndex(applications.getActions().size());
                        applications.getActions().add(secureChannel);
                     } else if("Separator".equals(itemTag)) {
                        // Separators have no View and take no defaults. They still occupy a list
                        // position, so they shift the transaction and secure channel indexes of
                        // entries that follow.
                        Separator separator = new Separator();

                        for(int i = 0; i < reader.getAttributeCount(); ++i) {
                           String attributeName = reader.getAttributeName(i);
                           String attributeValue = reader.getAttributeValue(i);
                           if("color".equals(attributeName)) {
                              parseColorHex(attributeValue, separator.getColor());
                           } else if("alpha".equals(attributeName)) {
                              // alpha is read as hexadecimal, separate from the six-digit color:
                              // 80 gives 128 and FF gives 255.
                              separator.getColor().setAlpha(Integer.parseInt(attributeValue, 16));
                           }
                        }

                        applications.getActions().add(separator);
                     } else if("TextSeparator".equals(itemTag)) {
                        TextSeparator textSeparator = new TextSeparator();
                        parseTextSeparator(reader, textSeparator);
                        applications.getActions().add(textSeparator);
                     } else if("OfflineHelp".equals(itemTag)) {
                        OfflineHelp offlineHelp = new OfflineHelp();
                        parseTextSeparator(reader, offlineHelp);
                        applications.getActions().add(offlineHelp);
                     }
                  }
               } while(listEvent != XmlPullParser.END_TAG || !"ActionsList".equals(reader.readTagName()));
            }
         }
      } while(event != XmlPullParser.END_TAG || !"Applications".equals(reader.readTagName()));

   }

   // dtfNumber is 1-based, matching the InputDTF1..InputDTF8 tags
   private static void parseInputDtf(XmlReader reader, Action action, int dtfNumber) {
      // The slot is picked by dtfNumber: InputDTF3 writes index 2. Callers pass only 1 to 8.
      InputDtf inputDtf = action.getInputDtfs()[dtfNumber - 1];

      for(int i = 0; i < reader.getAttributeCount(); ++i) {
         String attributeName = reader.getAttributeName(i);
         String attributeValue = reader.getAttributeValue(i);
         if("inputType".equals(attributeName)) {
            inputDtf.setInputType(parseInputTypeValue(attributeValue));
            // A DTF is enabled only when it has inputType. minLength, maxLength or runtimeData
            // alone set their values but leave it disabled.
            inputDtf.setEnabled(true);
         } else if("minLength".equals(attributeName)) {
            inputDtf.setMinLength(Integer.parseInt(attributeValue));
         } else if("maxLength".equals(attributeName)) {
            inputDtf.setMaxLength(Integer.parseInt(attributeValue));
         } else if("runtimeData".equals(attributeName)) {
            // Four outcomes: version gives 0, rootingStatus 1, serialNumberSuffix 2, and any other
            // text gives 3.
            int runtimeData;
            if("version".equals(attributeValue)) {
               runtimeData = 0;
            } else if("rootingStatus".equals(attributeValue)) {
               runtimeData = 1;
            } else if("serialNumberSuffix".equals(attributeValue)) {
               runtimeData = 2;
            } else {
               runtimeData = 3;
            }

            inputDtf.setRuntimeData(runtimeData);
         }
      }

   }

   /**
    * Shared by the OutputData of Action and of RegenerateDerivationCode. Attributes are read while
    * the reader is still on the OutputData start tag, before the child check moves it.
    */
   private static void parseDisplayOptions(XmlReader reader, DisplayOptions options) throws IOException {
      for(int i = 0; i < reader.getAttributeCount(); ++i) {
         String attributeName = reader.getAttributeName(i);
         String attributeValue = reader.getAttributeValue(i);
         if("displayed".equals(attributeName)) {
            options.setDisplayed("true".equals(attributeValue));
         } else if("timeout".equals(attributeName)) {
            options.setTimeout(Integer.parseInt(attributeValue));
         } else if("responsePattern".equals(attributeName)) {
            options.setResponsePatternEnabled(true);
            options.setResponsePattern(attributeValue);
         } else if("hostCodePattern".equals(attributeName)) {
            options.setHostCodePatternEnabled(true);
            options.setHostCodePattern(attributeValue);
         } else if("displaySerialNumber".equals(attributeName)) {
            options.setDisplaySerialNumber("true".equals(attributeValue));
         } else if("centered".equals(attributeName)) {
            options.setCentered("true".equals(attributeValue));
         }

         // internalValidation is tested outside the else-if chain, so it is checked for every
         // attribute. Since attribute names differ, at most one of the two tests matches any given
         // attribute.
         if("internalValidation".equals(attributeName)) {
            options.setInternalValidation("true".equals(attributeValue));
         }
      }

      // isNextTagDifferent leaves the reader one event past the OutputData start.
      // parseUrlParameters reads attributes from wherever the reader now sits and then loops until
      // the END_TAG named URL. The event right after OutputData's start is therefore taken as the URL
      // element, and it must be named URL for the loop to stop in the right place.
      if(!reader.isEmpty() && isNextTagDifferent(reader)) {
         // hasValidation is set only when OutputData has a child. The template is created only
         // when none exists yet, so parsing another OutputData into the same options reuses it.
         options.setHasValidation(true);
         if(options.getMessageTemplate() == null) {
            options.setMessageTemplate(new MessageTemplate());
         }

         // parseUrlParameters sets method, value and query on the template only for the parts
         // present, so earlier values of absent parts remain.
         parseUrlParameters(reader, options.getMessageTemplate());
      }

   }

   /**
    * Used for signing actions under both ActionsList and NotificationsList. The two crypto app
    * indexes must be decimal integers; the other flags follow the exact-true rule.
    */
   private static void parseTransactionSigning(XmlReader reader, ActionRecord signingAction) throws IOException {
      for(int i = 0; i < reader.getAttributeCount(); ++i) {
         String attributeName = reader.getAttributeName(i);
         String attributeValue = reader.getAttributeValue(i);
         if("id".equals(attributeName)) {
            signingAction.setId(attributeValue);
         } else if("authenticationCryptoAppIndex".equals(attributeName)) {
            signingAction.setAuthenticationCryptoAppIndex(Integer.parseInt(attributeValue));
         } else if("signatureCryptoAppIndex".equals(attributeName)) {
            signingAction.setSignatureCryptoAppIndex(Integer.parseInt(attributeValue));
         } else if("displayPopup".equals(attributeName)) {
            signingAction.setDisplayPopup("true".equals(attributeValue));
         } else if("generateResponseWithScoreForAuthentication".equals(attributeName)) {
            signingAction.setGenerateResponseWithScoreForAuthentication("true".equals(attributeValue));
         } else if("generateResponseWithScoreForSignature".equals(attributeName)) {
            signingAction.setGenerateResponseWithScoreForSignature("true".equals(attributeValue));
         }
      }

      if(!reader.isEmpty()) {
         int event;
         do {
            reader.advance();
            event = reader.eventType();
            if(event == XmlPullParser.START_TAG) {
               String tag = reader.readTagName();
               // Each of the three sub-elements may start with a URL child that fills its own
               // request template. If it is there, the reader moves to the next start tag before
               // parseViewContainer works from it. If not, parseViewContainer works from whatever
               // start tag came first.
               if("TransactionList".equals(tag)) {
                  if("URL".equals(nextStartTagName(reader))) {
                     parseUrlParameters(reader, signingAction.getListRequest());
                     nextStartTagName(reader);
                  }
                  parseViewContainer(reader, signingAction.getTransactionList());
               } else if("TransactionValidation".equals(tag)) {
                  if("URL".equals(nextStartTagName(reader))) {
                     parseUrlParameters(reader, signingAction.getValidationRequest());
                     nextStartTagName(reader);
                  }
                  parseViewContainer(reader, signingAction.getTransactionValidation());
               } else if("TransactionRejection".equals(tag)) {
                  if("URL".equals(nextStartTagName(reader))) {
                     parseUrlParameters(reader, signingAction.getRejectionRequest());
                     nextStartTagName(reader);
                  }
                  // Only rejection has an enabled flag, switched on by the element's presence
                  // before its view is read.
                  signingAction.setTransactionRejectionEnabled(true);
                  parseViewContainer(reader, signingAction.getTransactionRejection());
               } else if("View".equals(tag)) {
                  parseViewBody(reader, signingAction);
               }
            }
         } while(event != XmlPullParser.END_TAG || !"TransactionDataSigningAction".equals(reader.readTagName()));

      }
   }

   /**
    * Each recognised SettingsList child is appended in document order, and most kinds also record
    * their position in a per-kind index taken just before the add. With ChangePassword followed by
    * Reactivation, the indexes are 0 and 1. A repeated kind keeps the position of its last
    * occurrence.
    */
   private static void parseSettings(XmlReader reader, Settings settings) throws IOException {
      int event;
      do {
         reader.advance();
         event = reader.eventType();
         if(event == XmlPullParser.START_TAG) {
            String tag = reader.readTagName();
            if("View".equals(tag)) {
               parseViewBody(reader, settings);
            } else if("SettingsList".equals(tag)) {
               int listEvent;
               do {
                  reader.advance();
                  listEvent = reader.eventType();
                  if(listEvent == XmlPullParser.START_TAG) {
                     String itemTag = reader.readTagName();
                     if("ChangePassword".equals(itemTag)) {
                        ChangePasswordSetting changePassword = new ChangePasswordSetting();
                        parseViewContainer(reader, changePassword);
                        // Same pattern as the application indexes: size before add equals the
                        // position the entry takes.
                        settings.setChangePasswordIndex(settings.getSettingsList().size());
                        settings.getSettingsList().add(changePassword);
                     } else if("Reactivation".equals(itemTag)) {
                        ReactivationSetting reactivation = new ReactivationSetting();
                        // Same pattern as OutputData. The event right after the Reactivation start
                        // is read as the message's URL element, and the message loop ends only at
                        // the END_TAG named URL.
                        if(!reader.isEmpty() && isNextTagDifferent(reader)) {
                           parseUrlParameters(reader, reactivation.getUrl());
                        }

                        // The Reactivation entry is appended even when its element is empty, in
                        // which case its url stays unfilled.
                        settings.setReactivationIndex(settings.getSettingsList().size());
                        settings.getSettingsList().add(reactivation);
                     } else if("OnlineSynchronization".equals(itemTag)) {
                        OnlineSynchronization onlineSync = new OnlineSynchronization();

                        // There is no isEmpty guard here; the loop runs until the END_TAG named
                        // OnlineSynchronization.
                        int itemEvent;
                        do {
                           reader.advance();
                           itemEvent = reader.eventType();
                           if(itemEvent == XmlPullParser.START_TAG) {
                              String childTag = reader.readTagName();
                              if("URL".equals(childTag)) {
                                 parseUrlParameters(reader, onlineSync.getRequest());
                              } else if("View".equals(childTag)) {
                                 parseViewBody(reader, onlineSync);
                              }
                           }
                        } while(itemEvent != XmlPullParser.END_TAG || !"OnlineSynchronization".equals(reader.readTagName()));

                        settings.setOnlineSyncIndex(settings.getSettingsList().size());
                        settings.getSettingsList().add(onlineSync);
                     } else if("OfflineSynchronization".equals(itemTag)) {
                        OfflineSynchronization offlineSync = new OfflineSynchronization();
                        parseViewContainer(reader, offlineSync);
                        settings.setOfflineSyncIndex(settings.getSettingsList().size());
                        settings.getSettingsList().add(offlineSync);
                     } else if("DigipassInfo".equals(itemTag)) {
                        DigipassInfo digipassInfo = new DigipassInfo();
                        parseViewContainer(reader, digipassInfo);
                        settings.setDigipassIndex(settings.getSettingsList().size());
                        settings.getSettingsList().add(digipassInfo);
                     } else if("ProviderInfo".equals(itemTag)) {
                        ProviderInfo providerInfo = new ProviderInfo();
                        parseViewContainer(reader, providerInfo);
                        settings.setProviderIndex(settings.getSettingsList().size());
                        settings.getSettingsList().add(providerInfo);
                     } else if("RenameInstance".equals(itemTag)) {
                        RenameInstance renameInstance = new RenameInstance();
                        parseViewContainer(reader, renameInstance);
                        settings.setRenameIndex(settings.getSettingsList().size());
                        settings.getSettingsList().add(renameInstance);
                     } else if("DeleteInstance".equals(itemTag)) {
                        DeleteInstance deleteInstance = new DeleteInstance();
                        parseViewContainer(reader, deleteInstance);
                        settings.setDeleteIndex(settings.getSettingsList().size());
                        settings.getSettingsList().add(deleteInstance);
                     } else if("LanguageSelection".equals(itemTag)) {
                        LanguageSelection languageSelection = new LanguageSelection();
                        parseViewContainer(reader, languageSelection);
                        settings.setLanguageIndex(settings.getSettingsList().size());
                        settings.getSettingsList().add(languageSelection);
                     } else if("RegenerateDerivationCode".equals(itemTag)) {
                        // RegenerateDerivationCode has no isEmpty guard either. Its loop reads
                        // OutputData through parseDisplayOptions and View through parseViewBody,
                        // and ends at the END_TAG with its own name.
                        RegenerateDerivationCode regenerate = new RegenerateDerivationCode();

                        int itemEvent;
                        do {
                           reader.advance();
                           itemEvent = reader.eventType();
                           if(itemEvent == XmlPullParser.START_TAG) {
                              String childTag = reader.readTagName();
                              if("OutputData".equals(childTag)) {
                                 parseDisplayOptions(reader, regenerate.getOutputData());
                              } else if("View".equals(childTag)) {
                                 parseViewBody(reader, regenerate);
                              }
                           }
                        } while(itemEvent != XmlPullParser.END_TAG || !"RegenerateDerivationCode".equals(reader.readTagName()));

                        settings.setRegenerateIndex(settings.getSettingsList().size());
                        settings.getSettingsList().add(regenerate);
                     } else if("ActivateBiometricSensor".equals(itemTag)) {
                        ActivateBiometricSensor biometricSensor = new ActivateBiometricSensor();
                        parseViewContainer(reader, biometricSensor);
                        settings.setBiometricIndex(settings.getSettingsList().size());
                        settings.getSettingsList().add(biometricSensor);
                     } else if("AddInstance".equals(itemTag)) {
                        // AddInstance is appended like the others but records no index.
                        AddInstance addInstance = new AddInstance();
                        parseViewContainer(reader, addInstance);
                        settings.getSettingsList().size();
                        settings.getSettingsList().add(addInstance);
                     } else if("TextSeparator".equals(itemTag)) {
                        // Separator entries take list positions too, so they shift the indexes of
                        // settings that follow them.
                        TextSeparator textSeparator = new TextSeparator();
                        parseTextSeparator(reader, textSeparator);
                        settings.getSettingsList().add(textSeparator);
                     } else if("OfflineHelp".equals(itemTag)) {
                        OfflineHelp offlineHelp = new OfflineHelp();
                        parseTextSeparator(reader, offlineHelp);
                        settings.getSettingsList().add(offlineHelp);
                     }
                  }
               } while(listEvent != XmlPullParser.END_TAG || !"SettingsList".equals(reader.readTagName()));
            }
         }
      } while(event != XmlPullParser.END_TAG || !"Settings".equals(reader.readTagName()));

   }

   /**
    * Runs when the END_TAG named General is reached, and only then calls setDefaults on every
    * section already stored in config. Sections that appear after General in the document are
    * parsed later and never receive these settings. General must therefore follow the sections it
    * is meant to affect. general is the object returned by config.getGeneral(), which the
    * final DpPlus call reads again.
    */
   private static void parseGeneral(XmlReader reader, AppConfiguration config) throws IOException {
      Functional general = config.getGeneral();

      int event;
      do {
         reader.advance();
         event = reader.eventType();
         if(event == XmlPullParser.START_TAG) {
            String tag = reader.readTagName();
            if("View".equals(tag)) {
               parseViewBody(reader, general);
            } else if("Functional".equals(tag)) {
               // Functional's own attributes come first. Only these six names are read, and each
               // boolean follows the exact-true rule.
               for(int i = 0; i < reader.getAttributeCount(); ++i) {
                  String attributeName = reader.getAttributeName(i);
                  String attributeValue = reader.getAttributeValue(i);
                  if("authorizeCopyPaste".equals(attributeName)) {
                     general.setAuthorizeCopyPaste("true".equals(attributeValue));
                  } else if("passwordConfirmation".equals(attributeName)) {
                     general.setPasswordConfirmation("true".equals(attributeValue));
                  } else if("passwordFormat".equals(attributeName)) {
                     // passwordFormat maps alphanumeric to 2, numeric to 3 and any other text to
                     // 1.
                     general.setPasswordFormat("alphanumeric".equals(attributeValue)?2:("numeric".equals(attributeValue)?3:1));
                  } else if("closeInBackground".equals(attributeName)) {
                     general.setCloseInBackground("true".equals(attributeValue));
                  } else if("restoreDataFieldsOnResume".equals(attributeName)) {
                     general.setRestoreDataFieldsOnResume("true".equals(attributeValue));
                  } else if("reactivateOnSVUpdate".equals(attributeName)) {
                     general.setReactivateOnSvUpdate("true".equals(attributeValue));
                  }
               }

               int functionalEvent;
               do {
                  reader.advance();
                  functionalEvent = reader.eventType();
                  if(functionalEvent == XmlPullParser.START_TAG) {
                     String functionalTag = reader.readTagName();
                     if("GlobalPassword".equals(functionalTag)) {
                        // GlobalPassword is enabled by the element's presence alone. expiration
                        // must be a decimal integer.
                        GlobalPassword globalPassword = general.getGlobalPassword();
                        globalPassword.setEnabled(true);

                        for(int i = 0; i < reader.getAttributeCount(); ++i) {
                           String attributeName = reader.getAttributeName(i);
                           String attributeValue = reader.getAttributeValue(i);
                           if("expiration".equals(attributeName)) {
                              globalPassword.setExpiration(Integer.parseInt(attributeValue));
                           }
                        }
                     } else if("App2AppSecureChannelWhiteListURLs".equals(functionalTag)) {
                        // Each URL child becomes a new MessageTemplate appended to the allowed
                        // list. Repeated URLs are kept as separate entries, and the list is never
                        // cleared here.
                        List whiteList = general.getAllowedUrls();

                        int urlEvent;
                        do {
                           reader.advance();
                           urlEvent = reader.eventType();
                           if(urlEvent == XmlPullParser.START_TAG && "URL".equals(reader.readTagName())) {
                              MessageTemplate url = new MessageTemplate();
                              parseUrlParameters(reader, url);
                              whiteList.add(url);
                           }
                        } while(urlEvent != XmlPullParser.END_TAG || !"App2AppSecureChannelWhiteListURLs".equals(reader.readTagName()));
                     } else if("Geolocation".equals(functionalTag)) {
                        // Geolocation is enabled by the element's presence. timeout and accuracy
                        // must be decimal integers.
                        GeolocationConfig geolocation = general.getGeolocation();
                        geolocation.setEnabled(true);

                        for(int i = 0; i < reader.getAttributeCount(); ++i) {
                           String attributeName = reader.getAttributeName(i);
                           String attributeValue = reader.getAttributeValue(i);
                           if("timeout".equals(attributeName)) {
                              geolocation.setTimeout(Integer.parseInt(attributeValue));
                           } else if("accuracy".equals(attributeName)) {
                              geolocation.setAccuracy(Integer.parseInt(attributeValue));
                           }
                        }

                        int geolocationEvent;
                        do {
                           reader.advance();
                           geolocationEvent = reader.eventType();
                           if(geolocationEvent == XmlPullParser.START_TAG && "AuthorizedZones".equals(reader.readTagName())) {
                              int zoneEvent;
                              do {
                                 reader.advance();
                                 zoneEvent = reader.eventType();
                                 // Only AuthorizedZone children become zones. The bounds use
                                 // Double.parseDouble, so 50.85 or -4.35 are accepted while 50,85
                                 // throws NumberFormatException. A missing bound is simply not
                                 // set.
                                 if(zoneEvent == XmlPullParser.START_TAG && "AuthorizedZone".equals(reader.readTagName())) {
                                    AuthorizedZone zone = new AuthorizedZone();

                                    for(int i = 0; i < reader.getAttributeCount(); ++i) {
                                       String attributeName = reader.getAttributeName(i);
                                       String attributeValue = reader.getAttributeValue(i);
                                       if("north".equals(attributeName)) {
                                          zone.setNorth(Double.parseDouble(attributeValue));
                                       } else if("west".equals(attributeName)) {
                                          zone.setWest(Double.parseDouble(attributeValue));
                                       } else if("south".equals(attributeName)) {
                                          zone.setSouth(Double.parseDouble(attributeValue));
                                       } else if("east".equals(attributeName)) {
                                          zone.setEast(Double.parseDouble(attributeValue));
                                       }
                                    }

                                    geolocation.getZones().add(zone);
                                 }
                              } while(zoneEvent != XmlPullParser.END_TAG || !"AuthorizedZones".equals(reader.readTagName()));
                           }
                        } while(geolocationEvent != XmlPullParser.END_TAG || !"Geolocation".equals(reader.readTagName()));
                     } else if("ScoreGeneration".equals(functionalTag)) {
                        // ScoreGeneration has three categories, each with a threshold and
                        // criterion weights, all parsed as doubles. A category that is absent
                        // leaves its setters uncalled.
                        ScoreGeneration scoreGeneration = general.getScoreGeneration();

                        int scoreEvent;
                        do {
                           reader.advance();
                           scoreEvent = reader.eventType();
                           if(scoreEvent == XmlPullParser.START_TAG) {
                              String categoryTag = reader.readTagName();
                              if("PlatformCategory".equals(categoryTag)) {
                                 for(int i = 0; i < reader.getAttributeCount(); ++i) {
                                    String attributeName = reader.getAttributeName(i);
                                    String attributeValue = reader.getAttributeValue(i);
                                    if("threshold".equals(attributeName)) {
                                       // The threshold is read from the category element before
                                       // its criteria loop starts.
                                       scoreGeneration.setPlatformThreshold(Double.parseDouble(attributeValue));
                                    }
                                 }

                                 int categoryEvent;
                                 do {
                                    reader.advance();
                                    categoryEvent = reader.eventType();
                                    if(categoryEvent == XmlPullParser.START_TAG) {
                                       String criterionTag = reader.readTagName();
                                       // The rooting criterion takes only a weight. Each
                                       // minimum-version criterion that follows reads a weight as
                                       // a double and a version as raw text.
                                       if("RootingStatus".equals(criterionTag)) {
                                          for(int i = 0; i < reader.getAttributeCount(); ++i) {
                                             String attributeName = reader.getAttributeName(i);
                                             String attributeValue = reader.getAttributeValue(i);
                                             if("weight".equals(attributeName)) {
                                                scoreGeneration.setRootingStatusWeight(Double.parseDouble(attributeValue));
                                             }
                                          }
                                       } else if("MinimumVersionAndroid".equals(criterionTag)) {
                                          for(int i = 0; i < reader.getAttributeCount(); ++i) {
                                             String attributeName = reader.getAttributeName(i);
                                             String attributeValue = reader.getAttributeValue(i);
                                             if("weight".equals(attributeName)) {
                                                scoreGeneration.setAndroidWeight(Double.parseDouble(attributeValue));
                                             } else if("version".equals(attributeName)) {
                                                scoreGeneration.setAndroidVersion(attributeValue);
                                             }
                                          }
                                       } else if("MinimumVersionIOS".equals(criterionTag)) {
                                          for(int i = 0; i < reader.getAttributeCount(); ++i) {
                                             String attributeName = reader.getAttributeName(i);
                                             String attributeValue = reader.getAttributeValue(i);
                                             if("weight".equals(attributeName)) {
                                                scoreGeneration.setIosWeight(Double.parseDouble(attributeValue));
                                             } else if("version".equals(attributeName)) {
                                                scoreGeneration.setIosVersion(attributeValue);
                                             }
                                          }
                                       } else if("MinimumVersionBlackBerryNative".equals(criterionTag)) {
                                          for(int i = 0; i < reader.getAttributeCount(); ++i) {
                                             String attributeName = reader.getAttributeName(i);
                                             String attributeValue = reader.getAttributeValue(i);
                                             if("weight".equals(attributeName)) {
                                                scoreGeneration.setBlackBerryWeight(Double.parseDouble(attributeValue));
                                             } else if("version".equals(attributeName)) {
                                                scoreGeneration.setBlackBerryVersion(attributeValue);
                                             }
                                          }
                                       } else if("MinimumVersionWindowsPhone".equals(criterionTag)) {
                                          for(int i = 0; i < reader.getAttributeCount(); ++i) {
                                             String attributeName = reader.getAttributeName(i);
                                             String attributeValue = reader.getAttributeValue(i);
                                             if("weight".equals(attributeName)) {
                                                scoreGeneration.setWindowsPhoneWeight(Double.parseDouble(attributeValue));
                                             } else if("version".equals(attributeName)) {
                                                scoreGeneration.setWindowsPhoneVersion(attributeValue);
                                             }
                                          }
                                       }
                                    }
                                 } while(categoryEvent != XmlPullParser.END_TAG || !"PlatformCategory".equals(reader.readTagName()));
                              } else if("UserCategory".equals(categoryTag)) {
                                 for(int i = 0; i < reader.getAttributeCount(); ++i) {
                                    String attributeName = reader.getAttributeName(i);
                                    String attributeValue = reader.getAttributeValue(i);
                                    if("threshold".equals(attributeName)) {
                                       scoreGeneration.setUserThreshold(Double.parseDouble(attributeValue));
                                    }
                                 }

                                 int categoryEvent;
                                 do {
                                    reader.advance();
                                    categoryEvent = reader.eventType();
                                    if(categoryEvent == XmlPullParser.START_TAG) {
                                       String criterionTag = reader.readTagName();
                                       // The user category holds two weight-only criteria. Any
                                       // other child name is walked through.
                                       if("PasswordProtected".equals(criterionTag)) {
                                          for(int i = 0; i < reader.getAttributeCount(); ++i) {
                                             String attributeName = reader.getAttributeName(i);
                                             String attributeValue = reader.getAttributeValue(i);
                                             if("weight".equals(attributeName)) {
                                                scoreGeneration.setPasswordProtectedWeight(Double.parseDouble(attributeValue));
                                             }
                                          }
                                       } else if("BiometryProtected".equals(criterionTag)) {
                                          for(int i = 0; i < reader.getAttributeCount(); ++i) {
                                             String attributeName = reader.getAttributeName(i);
                                             String attributeValue = reader.getAttributeValue(i);
                                             if("weight".equals(attributeName)) {
                                                scoreGeneration.setBiometryProtectedWeight(Double.parseDouble(attributeValue));
                                             }
                                          }
                                       }
                                    }
                                 } while(categoryEvent != XmlPullParser.END_TAG || !"UserCategory".equals(reader.readTagName()));
                              } else if("ContextCategory".equals(categoryTag)) {
                                 for(int i = 0; i < reader.getAttributeCount(); ++i) {
                                    String attributeName = reader.getAttributeName(i);
                                    String attributeValue = reader.getAttributeValue(i);
                                    if("threshold".equals(attributeName)) {
                                       scoreGeneration.setContextThreshold(Double.parseDouble(attributeValue));
                                    }
                                 }

                                 int categoryEvent;
                                 do {
                                    reader.advance();
                                    categoryEvent = reader.eventType();
                                    if(categoryEvent == XmlPullParser.START_TAG && "GeolocationAuthorizedPosition".equals(reader.readTagName())) {
                                       for(int i = 0; i < reader.getAttributeCount(); ++i) {
                                          String attributeName = reader.getAttributeName(i);
                                          String attributeValue = reader.getAttributeValue(i);
                                          if("weight".equals(attributeName)) {
                                             scoreGeneration.setGeolocationWeight(Double.parseDouble(attributeValue));
                                          }
                                       }
                                    }
                                 } while(categoryEvent != XmlPullParser.END_TAG || !"ContextCategory".equals(reader.readTagName()));
                              }
                           }
                        } while(scoreEvent != XmlPullParser.END_TAG || !"ScoreGeneration".equals(reader.readTagName()));
                     }
                  }
               } while(functionalEvent != XmlPullParser.END_TAG || !"Functional".equals(reader.readTagName()));
            } else if("Layout".equals(tag)) {
               // backgroundResizeMode is stored as raw text. backgroundColorInLogoResizeMode is a
               // six-digit hex colour filled into the layout's own colour object.
               Layout layout = general.getLayout();

               for(int i = 0; i < reader.getAttributeCount(); ++i) {
                  String attributeName = reader.getAttributeName(i);
                  String attributeValue = reader.getAttributeValue(i);
                  if("backgroundResizeMode".equals(attributeName)) {
                     layout.setBackgroundResizeMode(attributeValue);
                  } else if("backgroundColorInLogoResizeMode".equals(attributeName)) {
                     parseColorHex(attributeValue, layout.getBackgroundColorInLogo());
                  }
               }

               int layoutEvent;
               do {
                  reader.advance();
                  layoutEvent = reader.eventType();
                  if(layoutEvent == XmlPullParser.START_TAG) {
                     String layoutTag = reader.readTagName();
                     if("TextLayouts".equals(layoutTag)) {
                        int textLayoutEvent;
                        do {
                           reader.advance();
                           textLayoutEvent = reader.eventType();
                           // Every start tag inside TextLayouts is read as a layout, whatever its
                           // name. A new TextLayout is created for each one, so declarations never
                           // share state.
                           if(textLayoutEvent == XmlPullParser.START_TAG) {
                              TextLayout textLayout = new TextLayout();
                              String className = null;

                              for(int i = 0; i < reader.getAttributeCount(); ++i) {
                                 String attributeName = reader.getAttributeName(i);
                                 String attributeValue = reader.getAttributeValue(i);
                                 if("class".equals(attributeName)) {
                                    className = attributeValue;
                                 } else if("font".equals(attributeName)) {
                                    textLayout.setFont(attributeValue);
                                 } else if("size".equals(attributeName)) {
                                    textLayout.setSize(Integer.parseInt(attributeValue));
                                 } else if("bold".equals(attributeName)) {
                                    textLayout.setBold("true".equals(attributeValue));
                                 } else if("italic".equals(attributeName)) {
                                    textLayout.setItalic("true".equals(attributeValue));
                                 } else if("underline".equals(attributeName)) {
                                    textLayout.setUnderline("true".equals(attributeValue));
                                 } else if("align".equals(attributeName)) {
                                    // align maps left to 4, right to 8, and any other value to 1.
                                    if("left".equals(attributeValue)) {
                                       textLayout.setAlign(4);
                                    } else if("right".equals(attributeValue)) {
                                       textLayout.setAlign(8);
                                    } else {
                                       textLayout.setAlign(1);
                                    }
                                 } else if("color".equals(attributeName)) {
                                    parseColorHex(attributeValue, textLayout.getColor());
                                 }
                              }

                              // The class attribute is the key. A layout without class leaves
                              // className null, and Hashtable.put rejects a null key with
                              // NullPointerException, failing the whole parse. A second layout
                              // with the same class replaces the first.
                              textLayouts.put(className, textLayout);
                           }
                        } while(textLayoutEvent != XmlPullParser.END_TAG || !"TextLayouts".equals(reader.readTagName()));
                     } else if("HeaderColors".equals(layoutTag)) {
                        for(int i = 0; i < reader.getAttributeCount(); ++i) {
                           String attributeName = reader.getAttributeName(i);
                           String attributeValue = reader.getAttributeValue(i);
                           if("titleColor".equals(attributeName)) {
                              parseColorHex(attributeValue, layout.getHeaderTitleColor());
                           } else if("backgroundColor".equals(attributeName)) {
                              parseColorHex(attributeValue, layout.getHeaderBackgroundColor());
                           } else if("backgroundAlpha".equals(attributeName)) {
                              // backgroundAlpha is hexadecimal, so FF gives 255. It is applied to
                              // the same colour object that backgroundColor fills.
                              layout.getHeaderBackgroundColor().setAlpha(Integer.parseInt(attributeValue, 16));
                           }
                        }
                     } else if("SelectedMenuItemBackgroundColor".equals(layoutTag)) {
                        MenuItemBackground selectedBackground = layout.getSelectedMenuItemBackground();

                        for(int i = 0; i < reader.getAttributeCount(); ++i) {
                           String attributeName = reader.getAttributeName(i);
                           String attributeValue = reader.getAttributeValue(i);
                           if("color".equals(attributeName)) {
                              // selectedBackground is filled as a colour, so MenuItemBackground is
                              // passed where a RgbaColor is expected.
                              parseColorHex(attributeValue, selectedBackground);
                           } else if("alpha".equals(attributeName)) {
                              selectedBackground.setAlpha(Integer.parseInt(attributeValue, 16));
                           }
                        }
                     } else if("MenuItemBorderColor".equals(layoutTag)) {
                        // MenuItemBorderColor and ProgressBar take only a color attribute, read
                        // through parseColorAttribute.
                        parseColorAttribute(reader, layout.getMenuItemBorderColor());
                     } else if("ProgressBar".equals(layoutTag)) {
                        parseColorAttribute(reader, layout.getProgressBar());
                     } else if("Notification".equals(layoutTag)) {
                        for(int i = 0; i < reader.getAttributeCount(); ++i) {
                           String attributeName = reader.getAttributeName(i);
                           String attributeValue = reader.getAttributeValue(i);
                           if("image".equals(attributeName)) {
                              layout.setNotificationImage(attributeValue);
                           }
                        }
                     }
                  }
               } while(layoutEvent != XmlPullParser.END_TAG || !"Layout".equals(reader.readTagName()));
            } else if("DPPlus".equals(tag)) {
               // DPPlus is read with parseViewBody into the DpPlus view held by general.
               parseViewBody(reader, general.getDpPlus());
            }
         }
      } while(event != XmlPullParser.END_TAG || !"General".equals(reader.readTagName()));

      // propagate the general settings to every parsed view
      config.getRootDetection().setDefaults(general);
      config.getEula().setDefaults(general);
      config.getMultiInstance().setDefaults(general);
      // Only the section objects get setDefaults in these four calls. The loop below reaches the
      // entries of the activation list and their sub-parts.
      config.getActivations().setDefaults(general);

      // Entries are told apart by type. The StandardActivation and MultiDeviceActivation checks come
      // before the ViewSpec check, so such an entry takes its own branch even if it is also a ViewSpec,
      // and its sub-parts get the settings. Entries matching none of the three checks are skipped.
      for(int i = 0; i < config.getActivations().getActivations().size(); ++i) {
         Object activation = config.getActivations().getActivations().get(i);
         if(activation instanceof StandardActivation) {
            ((StandardActivation)activation).getActivationData().setDefaults(general);
            ((StandardActivation)activation).getExtraActivationData().setDefaults(general);
            ((StandardActivation)activation).getPostActivation().setDefaults(general);
         } else if(activation instanceof MultiDeviceActivation) {
            ((MultiDeviceActivation)activation).getLicenseActivation().setDefaults(general);
            ((MultiDeviceActivation)activation).getInstanceActivation().setDefaults(general);
            ((MultiDeviceActivation)activation).getExtraActivationData().setDefaults(general);
            ((MultiDeviceActivation)activation).getPostActivation().setDefaults(general);
         } else if(activation instanceof ViewSpec) {
            ((ViewSpec)activation).setDefaults(general);
         }
      }

      // Applications, Notifications and Settings each follow the same order: the section object
      // first, then each of its entries.
      config.getApplications().setDefaults(general);

      for(int i = 0; i < config.getApplications().getActions().size(); ++i) {
         Object action = config.getApplications().getActions().get(i);
         // Entries that are not ViewSpec are skipped.
         if(action instanceof ViewSpec) {
            ((ViewSpec)action).setDefaults(general);
         }
      }

      config.getNotifications().setDefaults(general);

      // Every entry is cast to ActionRecord without a type check. This holds because
      // parseNotifications adds only ActionRecord objects to this list.
      for(int i = 0; i < config.getNotifications().getTransactionActions().size(); ++i) {
         ((ActionRecord)config.getNotifications().getTransactionActions().get(i)).setDefaults(general);
      }

      config.getSettings().setDefaults(general);

      // Settings entries that are not ViewSpec are skipped, as for applications.
      for(int i = 0; i < config.getSettings().getSettingsList().size(); ++i) {
         Object setting = config.getSettings().getSettingsList().get(i);
         if(setting instanceof ViewSpec) {
            ((ViewSpec)setting).setDefaults(general);
         }
      }

      config.getGeneral().getDpPlus().setDefaults(general);
   }

   /**
    * Only color is read; an alpha attribute is not handled here, so the colour's alpha stays as it
    * was.
    */
   private static void parseColorAttribute(XmlReader reader, RgbaColor color) {
      for(int i = 0; i < reader.getAttributeCount(); ++i) {
         String attributeName = reader.getAttributeName(i);
         String attributeValue = reader.getAttributeValue(i);
         if("color".equals(attributeName)) {
            parseColorHex(attributeValue, color);
         }
      }

   }

   /**
    * Challenge is a view container. The two response elements store their attribute values as raw
    * strings, and the two V1 switches follow the exact-true rule.
    */
   private static void parseBackwardCompatibility(XmlReader reader, BackwardCompatibility compatibility) throws IOException {
      int event;
      do {
         reader.advance();
         event = reader.eventType();
         if(event == XmlPullParser.START_TAG) {
            String tag = reader.readTagName();
            if("Challenge".equals(tag)) {
               parseViewContainer(reader, compatibility.getChallenge());
            } else if("DataFields".equals(tag)) {
               // index counts the DataFields children seen so far and starts again at 0 for each
               // DataFields element.
               int index = 0;

               int fieldEvent;
               do {
                  reader.advance();
                  fieldEvent = reader.eventType();
                  if(fieldEvent == XmlPullParser.START_TAG) {
                     // Every start tag inside DataFields is a data field, whatever its name. Only
                     // minLength and maxLength are read, both as decimal integers.
                     DataField dataField = new DataField();
                     parseDataField(reader, dataField);
                     // Fields are written by position with set, not appended: the third child
                     // replaces entry 2 of the existing list.
                     compatibility.getDataFields().set(index, dataField);
                     ++index;
                  }
               } while(fieldEvent != XmlPullParser.END_TAG || !"DataFields".equals(reader.readTagName()));
            } else if("ActivationResponse".equals(tag)) {
               // Each response attribute is stored as given, with no check on its content.
               ResponseFieldNames activationResponse = compatibility.getResponseKeys();

               for(int i = 0; i < reader.getAttributeCount(); ++i) {
                  String attributeName = reader.getAttributeName(i);
                  String attributeValue = reader.getAttributeValue(i);
                  if("serverTime".equals(attributeName)) {
                     activationResponse.setServerTime(attributeValue);
                  } else if("xfad".equals(attributeName)) {
                     activationResponse.setXfad(attributeValue);
                  } else if("retCode".equals(attributeName)) {
                     activationResponse.setRetCode(attributeValue);
                  } else if("message".equals(attributeName)) {
                     activationResponse.setMessage(attributeValue);
                  }
               }
            } else if("SynchronizeTimeResponse".equals(tag)) {
               SynchronizeTimeResponse syncTimeResponse = compatibility.getSyncTimeResponse();

               for(int i = 0; i < reader.getAttributeCount(); ++i) {
                  String attributeName = reader.getAttributeName(i);
                  String attributeValue = reader.getAttributeValue(i);
                  if("serverTime".equals(attributeName)) {
                     syncTimeResponse.setServerTime(attributeValue);
                  }
               }
            } else if("AdvancedActivationV1".equals(tag)) {
               // AdvancedActivationV1 and ChecksumV1 each read only their enabled attribute.
               for(int i = 0; i < reader.getAttributeCount(); ++i) {
                  String attributeName = reader.getAttributeName(i);
                  String attributeValue = reader.getAttributeValue(i);
                  if("enabled".equals(attributeName)) {
                     compatibility.setAdvancedActivationV1("true".equals(attributeValue));
                  }
               }
            } else if("ChecksumV1".equals(tag)) {
               for(int i = 0; i < reader.getAttributeCount(); ++i) {
                  String attributeName = reader.getAttributeName(i);
                  String attributeValue = reader.getAttributeValue(i);
                  if("enabled".equals(attributeName)) {
                     compatibility.setChecksumV1("true".equals(attributeValue));
                  }
               }
            }
         }
      } while(event != XmlPullParser.END_TAG || !"BackwardCompatibility".equals(reader.readTagName()));
   }

   private static void parseDataField(XmlReader reader, DataField dataField) {
      for(int i = 0; i < reader.getAttributeCount(); ++i) {
         String attributeName = reader.getAttributeName(i);
         String attributeValue = reader.getAttributeValue(i);
         if("minLength".equals(attributeName)) {
            dataField.setMinLength(Integer.parseInt(attributeValue));
         } else if("maxLength".equals(attributeName)) {
            dataField.setMaxLength(Integer.parseInt(attributeValue));
         }
      }

   }

   /**
    * Walks the declared layouts, not the targets. For each declared class name, every TextLayout
    * registered under that name gets apply with the declared layout.
    */
   private static void applyTextLayouts() {
      Enumeration classNames = textLayouts.keys();

      while(classNames.hasMoreElements()) {
         String className = (String)classNames.nextElement();
         TextLayout source = (TextLayout)textLayouts.get(className);
         List targets = (List)textLayoutTargets.get(className);
         // A declared class that no element uses has no target list and is skipped here. A class
         // that elements use but no layout declares is never looked up, so those TextLayouts are
         // left as parsed.
         if(targets != null) {
            for(int i = 0; i < targets.size(); ++i) {
               ((TextLayout)targets.get(i)).apply(source);
            }
         }
      }

   }

   /**
    * The enabled attribute is read before parseViewContainer moves the reader off the element.
    */
   private static void parseEnabledView(XmlReader reader, EnabledView view) throws IOException {
      for(int i = 0; i < reader.getAttributeCount(); ++i) {
         String attributeName = reader.getAttributeName(i);
         String attributeValue = reader.getAttributeValue(i);
         if("enabled".equals(attributeName)) {
            view.setEnabled("true".equals(attributeValue));
         }
      }

      parseViewContainer(reader, view);
   }

   /**
    * The event right after the container's start tag is treated as the View element. parseViewBody
    * reads title and backgrounds from it and loops until the END_TAG named View. So the
    * container's first child is expected to be its View. When the element is empty or closes right
    * away, no view data is read.
    */
   private static void parseViewContainer(XmlReader reader, ViewSpec view) throws IOException {
      if(!reader.isEmpty() && isNextTagDifferent(reader)) {
         parseViewBody(reader, view);
      }

   }

   /**
    * Reads title and the two background attributes from the event the reader currently sits on.
    * The body loop then ends only at the END_TAG named View.
    */
   private static void parseViewBody(XmlReader reader, ViewSpec view) throws IOException {
      for(int i = 0; i < reader.getAttributeCount(); ++i) {
         String attributeName = reader.getAttributeName(i);
         String attributeValue = reader.getAttributeValue(i);
         if("title".equals(attributeName)) {
            view.setTitle(attributeValue);
         } else if("background".equals(attributeName)) {
            view.setBackground(attributeValue);
         } else if("backgroundLandscape".equals(attributeName)) {
            view.setBackgroundLandscape(attributeValue);
         }
      }

      if(!reader.isEmpty()) {
         int event;
         do {
            reader.advance();
            event = reader.eventType();
            if(event == XmlPullParser.START_TAG) {
               String tag = reader.readTagName();
               // MenuItem is handled before the isEmpty check because parseViewElement reads only
               // attributes and never advances the reader. The section parsers loop until their
               // own END_TAG, so they are entered only for non-empty elements.
               if("MenuItem".equals(tag)) {
                  parseViewElement(reader, view, 5);
               } else if(!reader.isEmpty()) {
                  if("Buttons".equals(tag)) {
                     parseViewSection(reader, view, 0);
                  } else if("Dynamics".equals(tag)) {
                     parseViewSection(reader, view, 1);
                  } else if("Errors".equals(tag)) {
                     parseViewSection(reader, view, 2);
                  } else if("Fields".equals(tag)) {
                     parseViewSection(reader, view, 3);
                  } else if("Labels".equals(tag)) {
                     parseViewSection(reader, view, 4);
                  } else if("Texts".equals(tag)) {
                     // Every start tag inside Texts creates a new Text, whatever its name,
                     // appended to the view's texts in document order.
                     Texts texts = view.getTexts();

                     int textEvent;
                     do {
                        reader.advance();
                        textEvent = reader.eventType();
                        if(textEvent == XmlPullParser.START_TAG) {
                           // The Text is created before its attributes are read, so one without a
                           // value attribute keeps the value given here.
                           Text text = new Text("");
                           parseTextItem(reader, text);
                           texts.addText(text);
                        }
                     } while(textEvent != XmlPullParser.END_TAG || !"Texts".equals(reader.readTagName()));
                  }
               }
            }
         } while(event != XmlPullParser.END_TAG || !"View".equals(reader.readTagName()));

      }
   }

   // kind: 0 buttons, 1 dynamics, 2 errors, 3 fields, 4 labels
   private static void parseViewSection(XmlReader reader, ViewSpec view, int kind) throws IOException {
      // Only kinds 0 to 4 map to a section tag. Any other kind leaves sectionTag null, and the
      // loop condition throws NullPointerException at the first END_TAG. parseViewBody passes only
      // 0 to 4.
      String sectionTag = null;
      // The switch only picks the section name that ends the loop. The element kind passed to
      // parseViewElement is kind itself.
      switch(kind) {
      case 0:
         sectionTag = "Buttons";
         break;
      case 1:
         sectionTag = "Dynamics";
         break;
      case 2:
         sectionTag = "Errors";
         break;
      case 3:
         sectionTag = "Fields";
         break;
      case 4:
         sectionTag = "Labels";
         break;
      default:
         break;
      }

      int event;
      do {
         reader.advance();
         event = reader.eventType();
         if(event == XmlPullParser.START_TAG) {
            // Every start tag inside the section goes to parseViewElement with the same kind. A
            // Buttons section therefore adds a button for each child, whatever the child is named.
            parseViewElement(reader, view, kind);
         }
      } while(event != XmlPullParser.END_TAG || !sectionTag.equals(reader.readTagName()));
   }

   /**
    * The first start tag after the separator's own start becomes the element that
    * parseViewContainer works from. The separator element's own attributes are never read.
    */
   private static void parseTextSeparator(XmlReader reader, TextSeparator separator) throws IOException {
      nextStartTagName(reader);
      parseViewContainer(reader, separator.getView());
   }

   private static void parseTextItem(XmlReader reader, Text text) {
      for(int i = 0; i < reader.getAttributeCount(); ++i) {
         String attributeName = reader.getAttributeName(i);
         String attributeValue = reader.getAttributeValue(i);
         if("value".equals(attributeName)) {
            // value passes through AppHelpers.replace with the two-character text backslash-n and
            // a newline character before it is stored.
            text.setValue(AppHelpers.replace(attributeValue, "\\n", "\n"));
         } else if("class".equals(attributeName)) {
            registerTextLayout(attributeValue, text.getTextLayout());
         }
      }

   }

   // kind: 0 button, 1 dynamic, 2 error, 3 field, 4 label, 5 menu item
   private static void parseViewElement(XmlReader reader, ViewSpec view, int kind) {
      // Attributes are gathered first and dispatched by kind only afterwards, so their order
      // within the element does not matter. Attributes not needed by the kind are read and
      // discarded.
      String icon = null;
      String comment = null;
      String name = null;
      String value = null;
      String id = null;
      String className = null;

      for(int i = 0; i < reader.getAttributeCount(); ++i) {
         String attributeName = reader.getAttributeName(i);
         String attributeValue = reader.getAttributeValue(i);
         if("id".equals(attributeName)) {
            id = attributeValue;
         } else if("value".equals(attributeName)) {
            value = AppHelpers.replace(attributeValue, "\\n", "\n");
         } else if("name".equals(attributeName)) {
            name = AppHelpers.replace(attributeValue, "\\n", "\n");
         } else if("comment".equals(attributeName)) {
            comment = attributeValue;
         } else if("icon".equals(attributeName)) {
            icon = attributeValue;
         } else if("class".equals(attributeName)) {
            className = attributeValue;
         }
      }

      // Each kind uses only some attributes: buttons, errors and labels take id and value,
      // dynamics only id, fields id, name and comment, and menu items value and icon.
      switch(kind) {
      case 0:
         view.addButton(id, value);
         break;
      case 1:
         view.addDynamic(id);
         break;
      case 2:
         view.addError(id, value);
         break;
      case 3:
         view.addField(id, name, comment);
         break;
      case 4:
         view.addLabel(id, value);
         break;
      case 5:
         // A menu item without value keeps its previous value. icon is set in every case, and is
         // passed as null when the attribute is absent.
         if(value != null) {
            view.getMenuItem().setValue(value);
         }

         view.getMenuItem().setIcon(icon);
         break;
      default:
         break;
      }

      // For dynamics, fields and labels, the element is looked up by id after the add above, so
      // the add must come first. Buttons and errors carrying a class are not registered.
      if(className != null) {
         switch(kind) {
         case 1:
            registerTextLayout(className, view.getDynamic(id).getTextLayout());
            break;
         case 3:
            registerTextLayout(className, view.getField(id).getTextLayout());
            break;
         case 4:
            registerTextLayout(className, view.getLabel(id).getTextLayout());
            break;
         case 5:
            registerTextLayout(className, view.getMenuItem().getTextLayout());
            break;
         default:
            break;
         }
      }

   }

   /**
    * Used for MenuItem children of activation entries and OnlineHelp. Unlike parseViewElement,
    * value is stored without the newline replacement, and value and icon are each set only when
    * present.
    */
   private static void parseIconItem(XmlReader reader, IconItem item) {
      String className = null;

      for(int i = 0; i < reader.getAttributeCount(); ++i) {
         String attributeName = reader.getAttributeName(i);
         String attributeValue = reader.getAttributeValue(i);
         if("value".equals(attributeName)) {
            item.setValue(attributeValue);
         } else if("icon".equals(attributeName)) {
            item.setIcon(attributeValue);
         } else if("class".equals(attributeName)) {
            className = attributeValue;
         }
      }

      if(className != null) {
         registerTextLayout(className, item.getTextLayout());
      }

   }

   /**
    * method and value are read from the event the reader currently sits on, so callers must have
    * it on the URL start tag.
    */
   private static void parseUrlParameters(XmlReader reader, MessageTemplate url) throws IOException {
      for(int i = 0; i < reader.getAttributeCount(); ++i) {
         String attributeName = reader.getAttributeName(i);
         String attributeValue = reader.getAttributeValue(i);
         if("method".equals(attributeName)) {
            url.setMethod(attributeValue);
         } else if("value".equals(attributeName)) {
            url.setValue(attributeValue);
         }
      }

      // An empty URL element never sets a query, so any query already on the template is kept.
      if(!reader.isEmpty()) {
         // child elements become key=value pairs joined with '&'
         StringBuffer query = new StringBuffer();

         int event;
         do {
            reader.advance();
            event = reader.eventType();
            // Every start tag inside URL becomes one pair, whatever its name. Children with key a
            // and value 1, then key b and value 2, give a=1&b=2.
            if(event == XmlPullParser.START_TAG) {
               if(query.length() != 0) {
                  query.append('&');
               }

               String parameterValue = null;
               String parameterKey = null;

               for(int i = 0; i < reader.getAttributeCount(); ++i) {
                  String attributeName = reader.getAttributeName(i);
                  String attributeValue = reader.getAttributeValue(i);
                  if("key".equals(attributeName)) {
                     parameterKey = attributeValue;
                  } else if("value".equals(attributeName)) {
                     parameterValue = attributeValue;
                  }
               }

               // A child missing key or value appends the text null in its place, which is what
               // StringBuffer.append does with a null String.
               query.append(parameterKey);
               query.append('=');
               query.append(parameterValue);
            }
         } while(event != XmlPullParser.END_TAG || !"URL".equals(reader.readTagName()));

         url.setQuery(query.toString());
      }
   }

   // advances to the next start tag and returns its name, or null at the end of the VASCO element
   private static String nextStartTagName(XmlReader reader) throws IOException {
      // Stops at the first start event and returns its name. If the END_TAG named VASCO comes first,
      // it returns null and the reader stays on that event.
      String tagName = null;
      int event;
      // Unlike the section loops, this one uses the return value of advance as the event type.
      do {
         event = reader.advance();
         if(event == XmlPullParser.START_TAG) {
            tagName = reader.readTagName();
            return tagName;
         }
      } while(event != XmlPullParser.END_TAG || !"VASCO".equals(reader.readTagName()));

      return tagName;
   }

   // advances one event and tells whether the element was not closed right away
   private static boolean isNextTagDifferent(XmlReader reader) throws IOException {
      // Returns false when the event after the start carries the same name as the start. For an
      // element opened and closed with nothing between, that event is its own END_TAG, and callers
      // then skip the body.
      String tagName = reader.readTagName();
      reader.advance();
      return !tagName.equals(reader.readTagName());
   }

   /**
    * Targets are grouped per class name, and each list is created the first time its name is used.
    * Registering the same TextLayout twice adds it twice, so apply runs on it twice.
    */
   private static void registerTextLayout(String className, TextLayout textLayout) {
      List targets;
      if(textLayoutTargets.containsKey(className)) {
         targets = (List)textLayoutTargets.get(className);
      } else {
         targets = new ArrayList();
         textLayoutTargets.put(className, targets);
      }

      targets.add(textLayout);
   }

   /**
    * Reads two hex digits per channel from the first six characters: FF8000 gives red 255, green
    * 128 and blue 0. Characters beyond six are ignored. A shorter string throws
    * StringIndexOutOfBoundsException, and a non-hex digit throws NumberFormatException. Alpha is
    * never set here.
    */
   public static void parseColorHex(String hex, RgbaColor color) {
      color.setRed(Integer.parseInt(hex.substring(0, 2), 16));
      color.setGreen(Integer.parseInt(hex.substring(2, 4), 16));
      color.setBlue(Integer.parseInt(hex.substring(4, 6), 16));
   }

   /**
    * qrCode maps to 0, the second recognised literal maps to 1, and any other text, including
    * null, maps to 2.
    */
   private static int parseCodeFormat(String format) {
      return "qrCode".equals(format)?0:("crontoCode".equals(format)?1:2);
   }

   /**
    * image maps to 1, manual maps to 0, and any other text, including null, maps to 2.
    */
   private static int parseInputTypeValue(String inputType) {
      return "image".equals(inputType)?1:("manual".equals(inputType)?0:2);
   }

}
