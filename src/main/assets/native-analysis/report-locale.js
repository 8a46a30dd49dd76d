// The report's language: the app's text catalogue (its Traditional Chinese text to this language)
// for the release's report writer, which writes Traditional Chinese where nothing is bound.
function nativeBindReportLocale(languageTag, catalogue) {
  window.OfferPilotReportLocale = {
    languageTag: languageTag,
    text: function (value) {
      return Object.prototype.hasOwnProperty.call(catalogue, value) ? catalogue[value] : value;
    }
  };
}
