// Stub release script, served as the end of /band-outcomes.js: the report writer. It lays the
// analysis out as lines of text on A4 pages (Band B and the compared courses on a page of their
// own) and writes them as a PDF with both faces of the report font embedded as Type0 fonts
// (Identity-H: each character is written as its glyph id; a character the regular face lacks is
// taken from the bold one, and the other way round).
(function () {
  var Alphabet = 'ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/';
  var Values = [];
  for (var index = 0; index < Alphabet.length; index++) Values[Alphabet.charCodeAt(index)] = index;

  // Base64 to a string of byte values (0-255), built in chunks so no one string grows per byte.
  function decode64(text) {
    var chunks = [], bytes = [], bits = 0, buffer = 0;
    for (var i = 0; i < text.length; i++) {
      var value = Values[text.charCodeAt(i)];
      if (value === undefined) continue;
      buffer = (buffer << 6) | value;
      bits += 6;
      if (bits >= 8) {
        bits -= 8;
        bytes.push((buffer >> bits) & 0xff);
        if (bytes.length === 8192) { chunks.push(String.fromCharCode.apply(null, bytes)); bytes = []; }
      }
    }
    chunks.push(String.fromCharCode.apply(null, bytes));
    return chunks.join('');
  }

  function encode64(binary) {
    var chunks = [], part = [];
    for (var i = 0; i < binary.length; i += 3) {
      var a = binary.charCodeAt(i) & 0xff, b = binary.charCodeAt(i + 1) & 0xff, c = binary.charCodeAt(i + 2) & 0xff;
      var left = binary.length - i;
      part.push(Alphabet.charAt(a >> 2), Alphabet.charAt(((a & 3) << 4) | (b >> 4)),
        left > 1 ? Alphabet.charAt(((b & 15) << 2) | (c >> 6)) : '=', left > 2 ? Alphabet.charAt(c & 63) : '=');
      if (part.length >= 8192) { chunks.push(part.join('')); part = []; }
    }
    chunks.push(part.join(''));
    return chunks.join('');
  }

  function writePdf(blocks, font) {
    var faces = [font.regular, font.bold], used = [{}, {}], pages = [], y = 0;
    function faceOf(character, bold) {
      var order = bold ? [1, 0] : [0, 1];
      return faces[order[0]].glyphs[character] !== undefined ? order[0] : faces[order[1]].glyphs[character] !== undefined ? order[1] : order[0];
    }
    blocks.forEach(function (block) {
      pages.push([]);
      y = 842 - 56;
      block.forEach(function (line) {
        // Characters become glyphs of the face that has them; a line wraps at the right margin.
        var rows = [[]], width = 0;
        for (var i = 0; i < line.text.length; i++) {
          var character = line.text.charAt(i), face = faceOf(character, line.bold);
          var glyph = faces[face].glyphs[character] || 0, advance = faces[face].widths[glyph] || 1000;
          if (width + advance * line.size / 1000 > 483 && rows[rows.length - 1].length) { rows.push([]); width = 0; }
          rows[rows.length - 1].push({ face: face, glyph: glyph });
          used[face][glyph] = advance;
          width += advance * line.size / 1000;
        }
        rows.forEach(function (row) {
          if (y < 56) { pages.push([]); y = 842 - 56; }
          var ops = 'BT 56 ' + y.toFixed(1) + ' Td', current = -1, hex = '';
          row.forEach(function (glyph) {
            if (glyph.face !== current) {
              if (hex) ops += ' <' + hex + '> Tj';
              hex = '';
              current = glyph.face;
              ops += ' /F' + (glyph.face + 1) + ' ' + line.size + ' Tf';
            }
            hex += ('000' + glyph.glyph.toString(16)).slice(-4);
          });
          if (hex) ops += ' <' + hex + '> Tj';
          pages[pages.length - 1].push(ops + ' ET');
          y -= line.size * 1.6;
        });
      });
    });
    var objects = [];
    function add(body) { objects.push(body); return objects.length; }
    var catalog = add(''), tree = add('');
    var fonts = faces.map(function (face, index) {
      var program = decode64(face.base64), name = '/' + String(face.name).replace(/[^A-Za-z0-9-]/g, '');
      var file = add('<< /Length ' + program.length + ' /Length1 ' + program.length + ' >>\nstream\n' + program + '\nendstream');
      var descriptor = add('<< /Type /FontDescriptor /FontName ' + name + ' /Flags 4 /FontBBox [-1000 -300 2000 1000] ' +
        '/ItalicAngle 0 /Ascent 900 /Descent -250 /CapHeight 700 /StemV 80 /FontFile2 ' + file + ' 0 R >>');
      var widths = Object.keys(used[index]).map(function (glyph) { return glyph + ' [' + Math.round(used[index][glyph]) + ']'; }).join(' ');
      var cid = add('<< /Type /Font /Subtype /CIDFontType2 /BaseFont ' + name + ' /CIDSystemInfo << /Registry (Adobe) ' +
        '/Ordering (Identity) /Supplement 0 >> /FontDescriptor ' + descriptor + ' 0 R /CIDToGIDMap /Identity /DW 1000 /W [' + widths + '] >>');
      return add('<< /Type /Font /Subtype /Type0 /BaseFont ' + name + ' /Encoding /Identity-H /DescendantFonts [' + cid + ' 0 R] >>');
    });
    var kids = pages.map(function (ops) {
      var stream = ops.join('\n');
      var contents = add('<< /Length ' + stream.length + ' >>\nstream\n' + stream + '\nendstream');
      return add('<< /Type /Page /Parent ' + tree + ' 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 ' +
        fonts[0] + ' 0 R /F2 ' + fonts[1] + ' 0 R >> >> /Contents ' + contents + ' 0 R >>') + ' 0 R';
    });
    objects[catalog - 1] = '<< /Type /Catalog /Pages ' + tree + ' 0 R >>';
    objects[tree - 1] = '<< /Type /Pages /Kids [' + kids.join(' ') + '] /Count ' + kids.length + ' >>';
    var out = ['%PDF-1.7\n'], offset = out[0].length, offsets = [];
    objects.forEach(function (body, index) {
      var object = (index + 1) + ' 0 obj\n' + body + '\nendobj\n';
      offsets.push(('000000000' + offset).slice(-10) + ' 00000 n \n');
      out.push(object);
      offset += object.length;
    });
    out.push('xref\n0 ' + (objects.length + 1) + '\n0000000000 65535 f \n' + offsets.join('') + 'trailer\n<< /Size ' +
      (objects.length + 1) + ' /Root ' + catalog + ' 0 R >>\nstartxref\n' + offset + '\n%%EOF\n');
    return out.join('');
  }

  // input: {analysis (what nativeAnalysisResults gives), snapshot, pathways, comparisonCodes, font, text, languageTag}
  window.BAND_OUTCOME_ENGINE.reportPdf = function (input) {
    var text = input.text, analysis = input.analysis, summary = analysis.summary;
    var first = [], second = [];
    function line(block, value, size, bold) { block.push({ text: String(value), size: size || 11, bold: Boolean(bold) }); }
    line(first, 'OfferPilot', 20, true);
    line(first, text('升學規劃報告') + ' ' + summary.academicYear, 16, true);
    line(first, summary.profileText);
    summary.metrics.forEach(function (metric) { line(first, text(metric.label) + '：' + metric.display); });
    line(first, summary.grades.map(function (grade) { return grade.label + ' ' + grade.grade; }).join('，'));
    line(first, summary.snapshotText, 9);
    line(first, 'Band A', 14, true);
    analysis.bandA.recommendations.forEach(function (item) {
      line(first, item.row.code + ' ' + item.row.name + '（' + item.row.universityName + '）', 12, true);
      line(first, item.label + '：' + item.reasons.join('；'));
      line(first, item.row.currentScoreText + '；' + item.row.historyText, 9);
    });
    if (!analysis.bandA.recommendations.length) line(first, text('暫未有符合條件的推薦。'));
    line(second, 'Band B', 14, true);
    analysis.bandB.slots.forEach(function (slot) {
      line(second, slot.position + '. ' + slot.row.code + ' ' + slot.row.name + '（' + slot.row.universityName + '）', 12, true);
      line(second, slot.reason);
    });
    if (analysis.bandB.status_text) line(second, text(analysis.bandB.status_text));
    var compared = analysis.rows.filter(function (row) { return input.comparisonCodes.indexOf(row.code) >= 0; });
    if (compared.length) {
      line(second, text('比較課程'), 14, true);
      compared.forEach(function (row) { line(second, row.code + ' ' + row.name + '：' + row.currentScoreText); });
    }
    return {
      base64: encode64(writePdf([first, second], input.font)),
      filename: 'OfferPilot-' + (input.snapshot.snapshot_id || 'report') + '.pdf'
    };
  };
})();
